/*
 * Lists PDF table-of-contents entries in a lazy, scrollable column of full-width buttons, each
 * indented by its level and labelled with its title and page. Tapping an entry passes its page
 * number to the jump callback and then closes the contents through the shared flag. Entries whose
 * page is beyond pdfAvailablePages are still shown but disabled.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belbelio.app.tts.domain.model.PdfTocEntry

internal class PdfTocList(
    private val usablePdfTableOfContents: List<PdfTocEntry>,
    private val pdfAvailablePages: Int,
    private val onJumpToPdfPage: (Int) -> Unit,
    private val pdfTocOpen: MutableState<Boolean>,
) : @Composable (() -> Unit) {
    @Composable
    override operator fun invoke() {
        // Lists with more than six entries get at least 360dp so the list keeps a usable height.
        // With seven entries the floor is 360dp, and with six there is none. Every list stops
        // growing at 640dp and scrolls beyond that.
        val tocListMinHeight = if (usablePdfTableOfContents.size > 6) 360.dp else 0.dp
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = tocListMinHeight, max = 640.dp)) {
            buildTocList(
                list = usablePdfTableOfContents,
                pdfAvailablePages = pdfAvailablePages,
                onJumpToPdfPage = onJumpToPdfPage,
                pdfTocOpen = pdfTocOpen
            )
        }
    }

    companion object {
        /**
         * The index keeps keys unique when entries share page, level and title. For example, two
         * "Intro" headings at level 1 on page 3 get the keys "0:3:1:Intro" and "1:3:1:Intro".
         */
        private fun tocItemKey(index: Int, entry: PdfTocEntry): Any =
            "${index}:${entry.pageNumber}:${entry.level}:${entry.title}"

        private fun LazyListScope.buildTocList(
            list: List<PdfTocEntry>,
            pdfAvailablePages: Int,
            onJumpToPdfPage: (Int) -> Unit,
            pdfTocOpen: MutableState<Boolean>,
        ) {
            items(
                count = list.size,
                key = { index -> tocItemKey(index, list[index]) },
                contentType = { null }
            ) { index ->
                val entry = list[index]
                // The indent is the level clamped to 0..4, times 12dp, so level 7 gets 48dp and a
                // negative level gets none. The remembered click handler is rebuilt only when the
                // callback or the entry changes.
                TextButton(
                    onClick = remember(onJumpToPdfPage, entry) {
                        {
                            onJumpToPdfPage(entry.pageNumber)
                            pdfTocOpen.value = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .padding(start = (entry.level.coerceIn(0, 4) * 12).dp),
                    enabled = entry.pageNumber <= pdfAvailablePages
                ) {
                    Text("${entry.title} · ${entry.pageNumber}", modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}
