/*
 * Handles a click on one Markdown contents entry. It jumps to the entry's sentence index and then
 * clears the shared open flag.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.MutableState

internal class MarkdownTocEntryClick(
    private val onJumpToSentence: (Int) -> Unit,
    private val entry: MarkdownTocEntry,
    private val markdownTocOpen: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        onJumpToSentence(entry.sentenceIndex)
        markdownTocOpen.value = false
    }
}
