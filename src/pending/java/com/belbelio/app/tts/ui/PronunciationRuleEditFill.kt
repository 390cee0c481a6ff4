package com.belbelio.app.tts.ui

import O.d0_2
import com.belbelio.app.domain.reader.PronunciationRule
import kotlin.Unit

/**
 * Loads the rule's id and fields into the editor state.
 */
internal class PronunciationRuleEditFill(
    private val rule: PronunciationRule,
    private val editingIdState: d0_2,
    private val phraseState: d0_2,
    private val replacementState: d0_2,
    private val caseSensitiveState: d0_2,
) : () -> Unit {
    /**
     * Loading the id switches the button label to Save override. All four states are filled from
     * the same rule so they match.
     */
    override fun invoke() {
        setPronunciationEditingId(editingIdState, rule.id)
        setPronunciationPhrase(phraseState, rule.phrase)
        setPronunciationReplacement(replacementState, rule.replacement)
        setPronunciationCaseSensitive(caseSensitiveState, rule.caseSensitive)
    }
}
