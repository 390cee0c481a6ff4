package com.belbelio.app.tts.ui

import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.domain.reader.PronunciationRule
import kotlin.Unit

/**
 * Stores the rule with the new enabled flag and a fresh update time.
 */
internal class PronunciationRuleToggle(
    private val store: PronunciationRuleStore,
    private val rule: PronunciationRule,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Only enabled and updatedAt change. Every other field comes from the rule captured when
        // this handler was made.
        store.upsert(rule.copy(enabled = enabled, updatedAt = System.currentTimeMillis()))
    }
}
