package com.belbelio.app.service

import com.belbelio.app.domain.reader.NostrCodec
import java.util.Locale

/**
 * Hosts longer than this are read as plain "link" rather than spelled out label by label.
 */
private const val MAX_SPOKEN_HOST = 60

// The bech32 data alphabet used by Nostr NIP-19 entities.
private const val NOSTR_BECH32 = "[023456789acdefghjklmnpqrstuvwxyz]"

// Quotation marks and bullets that carry no speakable content.
private const val UNSPOKEN = """"“”„‟«»「」『』•‣▪▫◦∙⁃"""

/**
 * Steps by code point, not by Char, so a pictograph above 0xFFFF is tested as one value instead of
 * two surrogate halves.
 */
private fun containsPictograph(text: String): Boolean {
    var index = 0
    while (index < text.length) {
        val codePoint = text.codePointAt(index)
        if (isPictograph(codePoint)) return true
        index += Character.charCount(codePoint)
    }
    return false
}

private fun isPictograph(codePoint: Int): Boolean =
    codePoint in 0x2600..0x27BF ||
        codePoint in 0x2B00..0x2BFF ||
        codePoint in 0xFE00..0xFE0F ||
        codePoint == 0x200D ||
        codePoint in 0x1F000..0x1FAFF

/**
 * Spoken stand-in for a web link: "link to" followed by the host, its labels joined with
 * " dot ". Falls back to plain "link" when the host is empty or longer than [MAX_SPOKEN_HOST].
 */
private fun spokenLink(url: String): String {
    val host = url.substringAfter("//")
        .substringBefore('/').substringBefore('?').substringBefore(':')
        .removePrefix("www.").trim()
    if (host.isEmpty() || host.length > MAX_SPOKEN_HOST) return "link"
    // Empty labels are dropped, so a trailing dot swallowed by the URL match, as in
    // "example.com.", still reads "example dot com".
    val words = host.split('.').filter(String::isNotEmpty).joinToString(" dot ")
    return "link to $words"
}

internal fun strippedForSpeech(text: String, locale: Locale = Locale.ENGLISH): String =
    strippedForSpeech(SourceMappedText.identity(text), locale).text

/**
 * Rewrites [input] into the text a speech engine should read, keeping the source mapping.
 * Returns [input] itself when the cleaned text equals the original.
 */
internal fun strippedForSpeech(input: SourceMappedText, locale: Locale = Locale.ENGLISH): SourceMappedText {
    val text = input.text
    if (text.isEmpty()) return input

    // A URL is read as "link to" plus its host; a raw email address collapses to a phrase.
    var speech = if (URL.containsMatchIn(input.text)) {
        input.replace(URL) { match -> spokenLink(match.value) }
    } else {
        input
    }
    // Links are rewritten first, so an "@" inside a URL is already gone before the address pattern
    // runs.
    if (EMAIL.containsMatchIn(speech.text)) speech = speech.replace(EMAIL, "email address")
    // Nostr NIP-19 entities are rendered through the shared mention renderer.
    if (NOSTR_ENTITY_HINT.containsMatchIn(speech.text)) {
        speech = speech.replace(NOSTR_ENTITY) { match -> NostrCodec.renderMentionsForSpeech(match.value) }
    }
    // Footnote markers ("[^1]" / "[^1]:") read as literal bracket noise — drop them.
    if ("[^" in speech.text) speech = speech.replace(FOOTNOTE_MARKER, " ")
    // Markdown emphasis: retain only the wrapped words, verbatim.
    if ('*' in speech.text) speech = speech.retainGroup(ASTERISK_EMPHASIS, 2)
    // Underscore emphasis likewise. The flanking rule spares identifiers — "snake_case_name" and
    // "x_1" keep their underscores because the marker must not touch a letter, digit or underscore.
    if ('_' in speech.text) speech = speech.retainGroup(UNDERSCORE_EMPHASIS, 2)
    // An ellipsis is voiced as a clause pause.
    if (ELLIPSIS.containsMatchIn(speech.text)) speech = speech.replace(ELLIPSIS, ", ")
    // A spaced dash is a pause too; a bare or hyphenated "a-b" never matches.
    if (SPACED_DASH.containsMatchIn(speech.text)) speech = speech.replace(SPACED_DASH, ", ")
    // Parentheticals read as an aside: a word or ")" directly before "(" earns a comma, and a
    // word directly after ")" earns one too.
    if (OPEN_PAREN_BOUNDARY.containsMatchIn(speech.text)) speech = speech.replace(OPEN_PAREN_BOUNDARY, ", (")
    if (CLOSE_PAREN_BOUNDARY.containsMatchIn(speech.text)) speech = speech.replace(CLOSE_PAREN_BOUNDARY, "), ")
    // A symbol standing alone between spaces is not read aloud; a symbol attached to a word
    // ("<3", "C++", "~/path") does not stand alone and is left alone.
    if (STANDALONE_SYMBOLS.containsMatchIn(speech.text)) speech = speech.replace(STANDALONE_SYMBOLS, " ")
    // A run of the same terminal mark ("!!!", "???") collapses to a single mark.
    if (REPEATED_TERMINAL.containsMatchIn(speech.text)) {
        speech = speech.replace(REPEATED_TERMINAL) { it.groupValues[1] }
    }
    speech = SpokenForms.expand(speech, locale)
    // Quotation marks, bullets and pictographs are removed.
    if (speech.text.any { it in UNSPOKEN } || containsPictograph(speech.text)) {
        // Code points above 0xFFFF are kept out of toChar, which would truncate them to an
        // unrelated Char that could match a mark in UNSPOKEN.
        speech = speech.replaceCodePoints({ codePoint ->
            codePoint <= 0xFFFF && UNSPOKEN.contains(codePoint.toChar()) || isPictograph(codePoint)
        })
    }
    // A bare leading list marker ("- ", "– ", "* ") is dropped.
    if (LEADING_LIST_MARKER.containsMatchIn(speech.text)) speech = speech.replace(LEADING_LIST_MARKER, "")
    speech = spokenAsWords(speech)
    // Whitespace immediately before a punctuation mark is removed; the mark itself stays.
    if (SPACE_BEFORE_PUNCTUATION.containsMatchIn(speech.text)) {
        speech = speech.replace(SPACE_BEFORE_PUNCTUATION) { it.groupValues[1] }
    }
    if (REPEATED_SPACE.containsMatchIn(speech.text)) speech = speech.replace(REPEATED_SPACE, " ")
    val cleaned = speech.trim()
    // Hand back the caller's instance untouched whenever nothing changed.
    return if (cleaned.text == text) input else cleaned
}

/**
 * Example: "see (note) here" becomes "see, (note), here" after both boundary steps.
 */
private val OPEN_PAREN_BOUNDARY = Regex("""(?<=[\p{L}\p{N})])\s*\(""")
private val CLOSE_PAREN_BOUNDARY = Regex("""\)\s*(?=[\p{L}\p{N}])""")
private val REPEATED_SPACE = Regex("""[ \t]{2,}""")
private val SPACE_BEFORE_PUNCTUATION = Regex("""[ \t]+([,.;:!?])""")
/**
 * \S+ also takes trailing punctuation, so a sentence-ending period after a link is consumed with
 * it.
 */
private val URL = Regex("""\b(?:https?://|www\.)\S+""", RegexOption.IGNORE_CASE)
private val FOOTNOTE_MARKER = Regex("""\[\^[^\]\s]+]:?""")
private val EMAIL = Regex("""\b[\w.+-]+@[\w-]+\.[\w.-]+\b""")
/**
 * The backreference needs the closing run to match the opening length, so "**bold**" pairs its
 * double markers.
 */
private val ASTERISK_EMPHASIS = Regex("""(\*{1,3})([^*\s][^*]*?)\1""")
private val UNDERSCORE_EMPHASIS = Regex("""(?<![A-Za-z0-9_])(_{1,3})([^_\s][^_]*?)\1(?![A-Za-z0-9_])""")
private val REPEATED_TERMINAL = Regex("""([!?.])\1{1,}""")
/**
 * Surrounding whitespace is consumed too, so "wait ... what" becomes "wait, what" without doubled
 * spaces.
 */
private val ELLIPSIS = Regex("""\s*(?:…|\.{3,})\s*""")
private val SPACED_DASH = Regex("""\s+[–—-]{1,2}\s+""")
// One to four symbols standing alone between whitespace or text edges. A word-attached form
// ("C++", `#hashtag`) never matches.
private val STANDALONE_SYMBOLS = Regex("""(?<=^|\s)[<>|#~^*]{1,4}(?=\s|$)""")
// Quick pre-check for a Nostr NIP-19 entity prefix before the full match runs.
private val NOSTR_ENTITY_HINT = Regex("""(?:npub|nprofile|nevent|naddr|note)1""", RegexOption.IGNORE_CASE)
// An (optionally `nostr:`-prefixed) entity: one of the five prefixes, the bech32 separator '1',
// then at least 6 bech32 data characters.
private val NOSTR_ENTITY = Regex(
    """(?:nostr:)?(?:npub|nprofile|nevent|naddr|note)1$NOSTR_BECH32{6,}""",
    RegexOption.IGNORE_CASE,
)
/**
 * Without MULTILINE, ^ anchors only at the start of the whole text, so only a marker opening the
 * first line is dropped.
 */
private val LEADING_LIST_MARKER = Regex("""^[ \t]*[-–—+*][ \t]+""")
