/*
 * Captures one rule and four editor state holders; invoking it copies the rule's id, phrase,
 * replacement and case flag into those states.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.MutableState
import com.belbelio.app.domain.reader.PronunciationRule
import kotlin.Unit

/**
 * Loads the rule's id and fields into the editor state.
 */
internal class PronunciationRuleEditFill(
    private val rule: PronunciationRule,
    private val editingIdState: MutableState<String?>,
    private val phraseState: MutableState<String>,
    private val replacementState: MutableState<String>,
    private val caseSensitiveState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Each call overwrites all four states, so any unsaved text in the editor is replaced by
        // the rule's values.
        editingIdState.value = rule.id
        phraseState.value = rule.phrase
        replacementState.value = rule.replacement
        caseSensitiveState.value = rule.caseSensitive
    }
}
