/*
 * Pins how Markdown and plain text become reader blocks and speech. MarkdownDocument.parse yields
 * typed blocks plus speechText and speechRuns, and MarkdownInline.parse yields styled spans.
 * Footnote handling, Markdown detection, image removal and plain-text normalisation each get their
 * own cases. Each speech run holds a start and an end-exclusive offset into speechText. Any change
 * to how speech text is assembled shifts these offsets and must keep the substrings checked here.
 */
package com.belbelio.app.domain

import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.InlineStyle
import com.belbelio.app.domain.importing.MarkdownBlock
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.MarkdownInline
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SpeechRole
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.importing.projectFootnotesRoleAware
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MarkdownImportTest {
    /**
     * One block of each kind: a heading with emphasis, a paragraph with inline code and a titled
     * link, a nested bullet list with a blank line inside, an ordered list starting at 3, a quote,
     * a fenced Kotlin block and a pipe table. trimIndent removes only the shared indentation, so
     * the nested item keeps its two spaces.
     */
    private val article = """
        # Chapter *One*
        Intro with `x = 1` and a [link](https://example.org "t").

        - first
          - nested

        - after blank
        3. third
        4. fourth

        > quoted
        > line

        ```kotlin
        val answer = 42
        ```

        | Name | Ok |
        |------|----|
        | a | Maybe? |
        | b | yes |
    """.trimIndent()

    @Test
    fun markdownBecomesReaderBlocksAndSpeechWithCodeRuns() {
        val doc = MarkdownDocument.parse(article)
        val blocks = doc.blocks
        // Seven blocks: heading, paragraph, bullet list, ordered list, quote, code and table. The
        // blank line inside the bullet list does not split it, but the switch to "3." starts a new
        // list.
        assertEquals(7, blocks.size)
        val heading = blocks[0] as MarkdownBlock.Heading
        assertEquals(1, heading.level)
        assertEquals(InlineStyle.EMPHASIS, heading.content.last().style)
        val link = (blocks[1] as MarkdownBlock.Paragraph).content.single { it.style == InlineStyle.LINK }
        assertEquals("https://example.org", link.destination)
        val bullets = blocks[2] as MarkdownBlock.ListBlock
        // levels holds one nesting depth per item: "first" 0, "nested" 1, "after blank" 0.
        assertEquals(listOf(0, 1, 0), bullets.levels)
        assertEquals(3, (blocks[3] as MarkdownBlock.ListBlock).start)
        assertEquals("kotlin", (blocks[5] as MarkdownBlock.CodeBlock).language)
        // In speech, emphasis and code markers vanish and a link keeps only its text. Bullets
        // become "• " and quote lines join with a space. The table opens with "Table.", and each
        // row is read with its cells joined by ", ", plus a period unless the row already ends in
        // "?".
        assertEquals(
            "Chapter One\n\nIntro with x = 1 and a link.\n\n• first\n• nested\n• after blank\n\n3. third\n4. fourth\n\n" +
                "quoted line\n\nval answer = 42\n\nTable.\nName, Ok.\na, Maybe?\nb, yes.",
            doc.speechText,
        )
        // Each run is mapped back to its substring of speechText. Only the inline code and the
        // Kotlin block come out, both as CODE, in document order.
        val code = doc.speechRuns.map { doc.speechText.substring(it.start, it.endExclusive) to it.role }
        assertEquals(listOf("x = 1" to SpeechRole.CODE, "val answer = 42" to SpeechRole.CODE), code)
    }

    @Test
    fun proseCodeBlocksAndUnclosedFencesFollowTheirRules() {
        val prose = MarkdownDocument.parse("```text\nRead this aloud.\n```\n\nAfter.")
        // A fence tagged text is read as prose, so it adds no code run.
        assertTrue(prose.speechRuns.isEmpty())
        // A shorter fence does not close a longer one; an unclosed fence runs to the end.
        val open = MarkdownDocument.parse("````\ncode\n```\n# not a heading")
        // An untagged fence gives a null language, and the text after the inner fence line stays
        // code.
        assertEquals(listOf(MarkdownBlock.CodeBlock(null, "code\n```\n# not a heading")), open.blocks)
        // A closing run of hashes needs a space before it, so "C#" keeps its hash.
        assertEquals("Learning C#\n\nClosed", MarkdownDocument.parse("## Learning C#\n\n# Closed ##").speechText)
    }

    @Test
    fun inlineParsingKeepsEscapesCodeAndImagesApart() {
        // The input mixes escaped stars, a double-backtick code span holding one backtick, a bold
        // link with emphasis inside it, and an image.
        val spans = MarkdownInline.parse("""\*lit\* ``a`b`` **[bold *link*](u)** ![pic](p.png)""")
        // The escaped stars come out as literal stars in the first span, which is plain.
        assertEquals("*lit*" to InlineStyle.PLAIN, spans[0].text to spans[0].style)
        assertEquals("a`b", spans.single { it.style == InlineStyle.CODE }.text)
        val em = spans.single { it.text == "link" }
        // The strongest style leads; the others stay nested.
        assertEquals(InlineStyle.STRONG, em.style)
        assertEquals(setOf(InlineStyle.EMPHASIS, InlineStyle.LINK), em.nestedStyles)
        assertEquals("u", em.destination)
        // Read as a document, the same line drops the image from speech entirely; the code span is
        // read as its bare text.
        val doc = MarkdownDocument.parse("""\*lit\* ``a`b`` **[bold *link*](u)** ![pic](p.png)""")
        assertEquals("*lit* a`b bold link", doc.speechText)
        // An emphasis whose closing star sits in a later code span neither swallows an earlier link
        // nor opens at an escaped star.
        assertEquals("u", MarkdownInline.parse("[site](u) *a `b*` c*").single { it.style == InlineStyle.LINK }.destination)
        assertTrue(MarkdownInline.parse("""\*a `b*` c*""").none { it.style == InlineStyle.EMPHASIS || InlineStyle.EMPHASIS in it.nestedStyles })
    }

    @Test
    fun footnotesAreReadPerHandlingModeOutsideCode() {
        // The marker appears once in prose, once in inline code and once in a fenced block. The
        // note's definition runs over two lines, the second indented, and it is removed from
        // speech in every mode.
        val source = "Claim[^1] here. Then `code[^1]` more.\n\n[^1]: The note.\n  More of it.\n\n```\nx[^1]\n```"
        fun speech(handling: FootnoteHandling) = markdownPlaybackDocument(source, handling).speechText
        // SKIP removes only the prose marker; both code occurrences keep "[^1]" literally.
        assertEquals("Claim here. Then code[^1] more.\n\nx[^1]", speech(FootnoteHandling.SKIP))
        // AT_MARKER puts the note in parentheses where the marker stood. Its continuation line is
        // joined with a space, and its final period is dropped.
        assertEquals(
            "Claim (Footnote: The note. More of it) here. Then code[^1] more.\n\nx[^1]",
            speech(FootnoteHandling.AT_MARKER),
        )
        // AFTER_SENTENCE removes the marker and reads "Footnote: …" with a closing period once the
        // sentence that held the marker has ended.
        assertEquals(
            "Claim here. Footnote: The note. More of it. Then code[^1] more.\n\nx[^1]",
            speech(FootnoteHandling.AFTER_SENTENCE),
        )
    }

    @Test
    fun markdownDetectionAndImageRemoval() {
        assertTrue(MarkdownDocument.looksLikeMarkdown("## Heading"))
        assertTrue(MarkdownDocument.looksLikeMarkdown("see [this](https://a.b)"))
        // One list item alone does not count as Markdown, but a second item or inline bold does.
        assertFalse(MarkdownDocument.looksLikeMarkdown("- one item only"))
        assertTrue(MarkdownDocument.looksLikeMarkdown("- one\n- two"))
        assertTrue(MarkdownDocument.looksLikeMarkdown("- one **bold**"))
        // The image is removed with the parentheses inside its file name, and both spaces around
        // it stay.
        assertEquals("a  b", MarkdownDocument.withoutImageEmbeds("a ![x](f(1).png) b"))
    }

    @Test
    fun plainTextIsNormalisedForSpeech() {
        // The raw text holds a ligature, a soft hyphen, doubled spaces, a CRLF, letter-spaced
        // words, extra blank lines, a tab and a zero-width space.
        val raw = "ﬁne\u00ADly  said\r\nH E L L O  world\n\n\n\nc a r i ñ o\t end\u200B"
        // Normalising does several things at once. It expands the ligature, drops the soft hyphen
        // and zero-width space, and turns CRLF into LF. It collapses doubled spaces and the run of
        // blank lines, and rejoins spaced-out letters, casing "H E L L O" as "Hello". The tab and
        // the space after it become one space.
        assertEquals("finely said\nHello world\n\ncariño end", PlainTextNormalizer.normalize(raw))
        // Four spaced letters are left as they are; Markdown keeps indentation (a tab is two columns).
        assertEquals("  a b c d\n  x", PlainTextNormalizer.normalizeForMarkdown("\n  a b c d\n\tx"))
    }

    @Test
    fun plainTextFootnoteProjectionKeepsCodeRunsInPlace() {
        val text = "Call run() now."
        // The text has no footnote marker, so projection returns it unchanged, along with the CODE
        // run at offsets 5 to 10, which covers "run()".
        val projected = projectFootnotesRoleAware(text, FootnoteHandling.AT_MARKER, listOf(SpeechRun(5, 10, SpeechRole.CODE)))
        assertEquals(text, projected.text)
        assertEquals(listOf(SpeechRun(5, 10, SpeechRole.CODE)), projected.runs)
        // Digits right after a code run stay in the text, and the run keeps its place.
        val numbered = projectFootnotesRoleAware("Use x2 now.", FootnoteHandling.AT_MARKER, listOf(SpeechRun(4, 5, SpeechRole.CODE)))
        assertEquals("Use x2 now.", numbered.text)
        assertEquals(listOf(SpeechRun(4, 5, SpeechRole.CODE)), numbered.runs)
    }
}
