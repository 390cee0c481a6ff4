/*
 * Checks the Markdown reader on one fixed source: a level-one heading, a two-sentence paragraph, a
 * level-two heading and a two-item list. One test renders MarkdownDocumentView through
 * composeTexts and captures the chapters it reports through its last callback. The other builds
 * the render model directly and lines its block ranges up against the speech text.
 */
package com.belbelio.app.tts.ui

import androidx.compose.ui.text.font.FontFamily
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.reader.ReaderFollowOwnership
import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownRendererTest {
    private val source = "# First chapter\n\nOne sentence here. Another one.\n\n## Second chapter\n\n- item a\n- item b\n"

    @Test
    fun markdownWithChaptersRendersHeadingsAndReportsChapters() {
        var chapters: List<MarkdownTocEntry> = emptyList()
        val texts = composeTexts {
            MarkdownDocumentView(
                source, 16f, 1.2f, 0, emptyList(), null, false, "id", null,
                {}, {}, {}, ReaderFollowOwnership(), {}, null, ReaderFollowAnchor.TOP, false,
                FontFamily.Default, FootnoteHandling.values().first(), { chapters = it },
            )
        }
        assertTrue(texts.toString(), "First chapter" in texts && "Second chapter" in texts)
        assertTrue(texts.toString(), "One sentence here. Another one." in texts)
        // Titles and levels come from the two headings in source order, "#" giving level 1 and
        // "##" level 2.
        assertEquals(listOf("First chapter", "Second chapter"), chapters.map { it.title })
        assertEquals(listOf(1, 2), chapters.map { it.level })
        // The second chapter starts at the sentence after the paragraph's two sentences.
        val model = buildMarkdownRenderModel(source, FootnoteHandling.values().first())
        // The model is built from the same source and footnote setting as the view, so the
        // reported sentenceIndex points into the same sentenceRanges.
        val second = model.sentenceRanges[chapters[1].sentenceIndex]
        assertTrue(second.text, second.text.startsWith("Second chapter"))
    }

    @Test
    fun blockRangesLineUpWithSpeechText() {
        val model = buildMarkdownRenderModel(source, FootnoteHandling.values().first())
        val speech = model.document.speechText
        assertEquals(model.document.blocks.size, model.blockRanges.size)
        // Block ranges are inclusive, hence last + 1. Block 0 is the first heading, block 1 the
        // paragraph and block 2 the second heading.
        assertEquals("First chapter", speech.substring(model.blockRanges[0].first, model.blockRanges[0].last + 1))
        assertEquals("Second chapter", speech.substring(model.blockRanges[2].first, model.blockRanges[2].last + 1))
    }
}
