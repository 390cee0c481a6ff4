/*
 * Keeps the pronunciation rules as one JSON list in private SharedPreferences and shares them
 * through the rules StateFlow. upsert and delete go through persist, which writes the preferences
 * and then updates the flow. The listener reloads the list when the key changes elsewhere, and
 * close unregisters it. load drops invalid or repeated entries and keeps at most 200.
 */
package com.belbelio.app.data.reader

import android.content.Context
import android.content.SharedPreferences
import com.belbelio.app.domain.reader.PronunciationRule
import com.belbelio.app.domain.reader.PronunciationRules
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class PronunciationRuleStore(context: Context) {
  private val prefs = context.getSharedPreferences("pronunciation_rules_v1", Context.MODE_PRIVATE)
  private val json = Json { ignoreUnknownKeys = true }
  private val mutable = MutableStateFlow(load())
  val rules: StateFlow<List<PronunciationRule>> = mutable
  /**
   * Kept in a field because SharedPreferences holds listeners only weakly, so an unreferenced
   * listener would stop firing.
   */
  private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
    if (key == KEY) mutable.value = load()
  }

  init {
    prefs.registerOnSharedPreferenceChangeListener(listener)
  }

  fun upsert(rule: PronunciationRule) {
    val valid = PronunciationRules.validate(rule)
    // A rule with the same id is replaced. The list is ordered newest first by updatedAt, so when
    // more than 200 are stored the oldest ones are cut.
    persist((mutable.value.filterNot { it.id == valid.id } + valid).sortedByDescending { it.updatedAt }.take(200))
  }

  fun delete(id: String) = persist(mutable.value.filterNot { it.id == id })

  /**
   * If the stored JSON can't be decoded at all, the result is an empty list. Single entries that
   * fail validation are skipped on their own.
   */
  private fun load(): List<PronunciationRule> = runCatching {
    json.decodeFromString(
      ListSerializer(PronunciationRule.serializer()),
      prefs.getString(KEY, "[]") ?: "[]",
    )
      .mapNotNull { runCatching { PronunciationRules.validate(it) }.getOrNull() }
      .distinctBy { it.id }.take(200)
  }.getOrDefault(emptyList())

  private fun persist(value: List<PronunciationRule>) {
    prefs.edit()
      .putString(KEY, json.encodeToString(ListSerializer(PronunciationRule.serializer()), value))
      .apply()
    // apply writes to disk in the background, but the flow is updated right away. The listener's
    // reload then reads the same list from memory.
    mutable.value = value
  }
  fun close() = prefs.unregisterOnSharedPreferenceChangeListener(listener)
  private companion object { const val KEY = "rules" }
}
