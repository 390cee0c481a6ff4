/*
 * Wraps the delete of one rule as a no-argument callback: invoking it calls the store's delete
 * with the id of the rule captured at construction.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.domain.reader.PronunciationRule
import kotlin.Unit

/**
 * Deletes the rule from the store.
 */
internal class PronunciationRuleDelete(
    private val store: PronunciationRuleStore,
    private val rule: PronunciationRule,
) : () -> Unit {
    override fun invoke() {
        store.delete(rule.id)
    }
}
