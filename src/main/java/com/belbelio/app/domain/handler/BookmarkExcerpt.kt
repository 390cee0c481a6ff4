package com.belbelio.app.domain.handler

import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser

// Prefers the given sentence, then the sentence parsed from the text, then the whole text.
internal fun bookmarkExcerpt(
    text: String,
    sentences: List<TextRange>?,
    sentenceIndex: Int,
    maxChars: Int = MAX_EXCERPT_CHARS,
): String {
    if (text.isBlank()) return ""
    // Blank entries fall through to the next source.
    val sentenceText = sentences.orEmpty().getOrNull(sentenceIndex)?.text
        ?.takeIf { it.isNotBlank() }
        ?: SentenceParser.parse(text).getOrNull(sentenceIndex)?.text
            ?.takeIf { it.isNotBlank() }
        ?: text
    return ellipsize(collapseWhitespace(sentenceText), maxChars)
}

private const val MAX_EXCERPT_CHARS = 160

private val WHITESPACE = Regex("""\s+""")

private fun collapseWhitespace(value: String): String =
    value.trim().replace(WHITESPACE, " ")

// Cuts at the last space when it keeps at least half of the allowed length.
private fun ellipsize(value: String, maxChars: Int): String {
    // A non-positive maxChars turns truncation off.
    if (maxChars <= 0 || value.length <= maxChars) return value
    val cut = value.take(maxChars)
    val lastSpace = cut.lastIndexOf(' ')
    // With maxChars 160, a last space at index 100 cuts there, but one at index 50 (below 80)
    // keeps the hard cut. The result can be maxChars + 1 long.
    val trimmed = if (lastSpace >= maxChars / 2) cut.take(lastSpace) else cut
    return trimmed.trimEnd() + "…"
}
