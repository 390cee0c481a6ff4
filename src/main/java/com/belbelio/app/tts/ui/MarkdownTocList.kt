/*
 * Shows a scrollable table of contents for a Markdown document. Each entry becomes a full-width
 * button, indented by its level. A click jumps to the entry's sentence index through the callback
 * and then closes the list through the shared open flag. invoke sets the list's height bounds and
 * hands item building to buildTocItems.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class MarkdownTocList(
    private val markdownTableOfContents: List<MarkdownTocEntry>,
    private val onJumpToSentence: (Int) -> Unit,
    private val markdownTocOpen: MutableState<Boolean>,
) {
    @Composable
    fun invoke() {
        val markdownTableOfContents = markdownTableOfContents
        val onJumpToSentence = onJumpToSentence
        val markdownTocOpen = markdownTocOpen
        // With more than six entries the list takes at least 360dp, and with six or fewer it can
        // shrink to fit its content. In both cases it stops at 640dp and scrolls beyond that.
        val tooLarge: Boolean = markdownTableOfContents.size > 6
        val maxHeight: Dp = 640.dp
        val modifier: Modifier = Modifier.fillMaxWidth().heightIn(min = 360.dp.takeIf { tooLarge } ?: 0.dp, max = maxHeight)
        LazyColumn(modifier = modifier) {
            buildTocItems(this, markdownTableOfContents, onJumpToSentence, markdownTocOpen)
        }
    }

    companion object {
        private fun buildTocItems(
            lazyListScope: LazyListScope,
            entries: List<MarkdownTocEntry>,
            onJumpToSentence: (Int) -> Unit,
            markdownTocOpen: MutableState<Boolean>,
        ) {
            // Keys include the index, so two entries with identical fields still get distinct
            // keys. Indentation is 12dp per level after clamping to 0–4, so level 2 gives 24dp,
            // level 7 gives 48dp, and a negative level gives none.
            lazyListScope.itemsIndexed(entries, key = { i: Int, entry: MarkdownTocEntry -> tocItemKey(i, entry) }) { _, entry ->
                val onClick: () -> Unit = remember(onJumpToSentence, entry) {
                    {
                        // The jump is requested before the list is closed.
                        onJumpToSentence(entry.sentenceIndex)
                        markdownTocOpen.value = false
                    }
                }
                // Indent by heading level, capped at four levels
                TextButton(onClick, Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(start = (entry.level.coerceIn(0, 4) * 12).dp)) {
                    Text(entry.title)
                }
            }
        }

        /**
         * Joins index, sentence index, level and title with colons, so the first entry at sentence
         * 12, level 1, titled "Intro" gives "0:12:1:Intro".
         */
        private fun tocItemKey(i: Int, entry: MarkdownTocEntry): String {
            return "$i:${`entry`.sentenceIndex}:${`entry`.level}:${`entry`.title}"
        }
    }
}
