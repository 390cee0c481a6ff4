/*
 * Edits speech pronunciation overrides: two text fields and a switch write into caller-owned
 * mutable states, a button saves them to the store as a rule, and a lazy list shows the current
 * rules below. The caller owns all editor state, and the companion helpers receive that same state
 * as parameters rather than reading fields. Saving clears the phrase, replacement and editing id,
 * which puts the editor back in add mode. The rule list comes from an observed state, not from the
 * store directly.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.domain.reader.PronunciationRule
import java.util.UUID

/**
 * Holds no state of its own. Each constructor value is shared with the caller and with every list
 * item, and a non-null editingId switches the editor from adding a rule to updating that rule.
 */
class PronunciationRulesContent(
    private val phrase: MutableState<String>,
    private val replacement: MutableState<String>,
    private val caseSensitive: MutableState<Boolean>,
    private val onPreview: (String) -> Unit,
    private val store: PronunciationRuleStore,
    private val editingId: MutableState<String?>,
    private val rules: State<List<PronunciationRule>>,
) {
    /**
     * Reading each state's value during composition makes this UI recompose whenever the caller or
     * a list item changes that state.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .padding(padding)
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Displayed text stays unchanged. Overrides affect system speech only.",
                style = MaterialTheme.typography.bodySmall,
            )
            TextField(
                value = phrase.value,
                onValueChange = { onPhraseChanged(phrase, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Phrase") },
            )
            TextField(
                value = replacement.value,
                onValueChange = { onReplacementChanged(replacement, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Replacement") },
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Switch(
                    checked = caseSensitive.value,
                    onCheckedChange = { onCaseSensitiveChanged(caseSensitive, it) },
                )
                Text(
                    text = "Case sensitive",
                    modifier = Modifier.padding(top = 12.dp),
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = { saveRule(store, editingId, phrase, replacement, caseSensitive) },
                    enabled = phrase.value.isNotBlank() && replacement.value.isNotBlank(),
                ) {
                    Text(if (editingId.value == null) "Add" else "Update")
                }
                OutlinedButton(
                    onClick = { onPreviewClick(onPreview, replacement) },
                    enabled = replacement.value.isNotBlank(),
                ) {
                    Text("Preview")
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                buildRuleList(
                    rules,
                    editingId,
                    phrase,
                    replacement,
                    caseSensitive,
                    store,
                )
            }
        }
    }

    companion object {
        /**
         * Reusing the edited rule's id lets upsert target that rule rather than add a second one.
         * After the save, the fields reset for the next entry.
         */
        private fun saveRule(
            store: PronunciationRuleStore,
            editingId: MutableState<String?>,
            phrase: MutableState<String>,
            replacement: MutableState<String>,
            caseSensitive: MutableState<Boolean>
        ) {
            // A new rule gets a fresh id; an edited one keeps its own
            val id = editingId.value ?: UUID.randomUUID().toString()
            store.upsert(
                PronunciationRule(
                    id = id,
                    phrase = phrase.value,
                    replacement = replacement.value,
                    caseSensitive = caseSensitive.value
                )
            )
            // The case-sensitive switch is not reset, so its value carries over to the next rule.
            phrase.value = ""
            replacement.value = ""
            // Clearing editingId sets the button label back to Add and makes the next save
            // generate a new id.
            editingId.value = null
        }

        private fun onPhraseChanged(phrase: MutableState<String>, it: String) {
            // Caps the phrase at 120 characters: pasting 130 characters keeps the first 120, and
            // shorter input passes through unchanged.
            phrase.value = it.take(120)
        }

        private fun onReplacementChanged(replacement: MutableState<String>, it: String) {
            // The replacement has a larger cap of 240 characters and is truncated the same way.
            replacement.value = it.take(240)
        }

        private fun onCaseSensitiveChanged(caseSensitive: MutableState<Boolean>, v: Boolean) {
            caseSensitive.value = v
        }

        private fun onPreviewClick(onPreview: (String) -> Unit, replacement: MutableState<String>) {
            onPreview(replacement.value)
        }

        /**
         * Emits one item per rule and passes the shared editor states and store down, so each
         * RuleListItem works on the same editor.
         */
        private fun LazyListScope.buildRuleList(
            rules: State<List<PronunciationRule>>,
            editingId: MutableState<String?>,
            phrase: MutableState<String>,
            replacement: MutableState<String>,
            caseSensitive: MutableState<Boolean>,
            store: PronunciationRuleStore
        ) {
            val list = rules.value
            // Keying by rule id keeps item identity stable across reorders and updates. Ids must
            // be unique within the list, because Compose rejects duplicate keys.
            items(items = list, key = { it.id }) { rule ->
                RuleListItem(
                    rule,
                    editingId,
                    phrase,
                    replacement,
                    caseSensitive,
                    store
                )
            }
        }
    }
}
