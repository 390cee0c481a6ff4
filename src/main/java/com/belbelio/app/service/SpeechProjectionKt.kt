/*
 * Turns a displayed sentence into the text handed to the speech engine, while SourceMappedText
 * keeps track of where each spoken character came from. Without speech runs, the whole sentence is
 * normalized, rewritten by pronunciation rules and stripped. With runs, it is cut into role
 * segments: CODE parts have their symbols and camel humps spoken as words, and other parts are
 * rewritten inside their outer whitespace. The parts are then concatenated. Finally, the spoken
 * words are paired with displayed source spans to build a SpeechProjection.
 */
@file:JvmName("SpeechProjectionKt")

package com.belbelio.app.service

import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.SpeechRole
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.validatedSpeechRuns
import com.belbelio.app.domain.reader.PronunciationRule
import com.belbelio.app.domain.reader.PronunciationRules
import java.util.Locale

private fun applyPronunciationRules(input: SourceMappedText, rules: List<PronunciationRule>): SourceMappedText {
    // Sorting by descending phrase length, with the original position as tiebreak, lets the
    // firstOrNull scan below pick the longest phrase and then the earliest rule; disabled rules
    // are dropped before validation.
    val enabled = rules
        .asSequence()
        .filter(PronunciationRule::enabled)
        .map(PronunciationRules::validate)
        .withIndex()
        .sortedWith(compareByDescending<IndexedValue<PronunciationRule>> { it.value.phrase.length }.thenBy { it.index })
        .map { it.value }
        .toList()
    // With no enabled rule or with empty text, the input is returned as is, its mapping untouched.
    if (enabled.isEmpty()) return input
    if (input.text.isEmpty()) return input
    // At each position the longest matching phrase wins; among equal lengths the earlier rule wins.
    val replacements = ArrayList<Pair<IntRange, String>>().apply {
        var index = 0
        while (index < input.text.length) {
            val rule = enabled.firstOrNull { candidate ->
                index + candidate.phrase.length <= input.text.length &&
                    input.text.regionMatches(
                        index,
                        candidate.phrase,
                        0,
                        candidate.phrase.length,
                        ignoreCase = !candidate.caseSensitive,
                    )
            }
            if (rule == null) {
                index++
            } else {
                // The scan resumes after the match, so matches never overlap: with a rule for
                // "Dr.", the text "Dr. Who" records 0..2 and continues at index 3.
                val end = index + rule.phrase.length
                add((index until end) to rule.replacement)
                index = end
            }
        }
    }
    return input.replaceRanges(replacements)
}

private fun prosePartForSpeech(
    input: SourceMappedText,
    pronunciationRules: List<PronunciationRule>,
    locale: Locale,
): SourceMappedText {
    // Only the trimmed core is rewritten: for "  foo ", speechStart is 2 and speechEnd is 5, and
    // an all-whitespace part returns unchanged.
    var speechStart = 0
    while (speechStart < input.text.length && input.text[speechStart].isWhitespace()) speechStart++

    var speechEnd = input.text.length
    while (speechEnd > speechStart && input.text[speechEnd - 1].isWhitespace()) speechEnd--
    if (speechStart == speechEnd) return input

    val ruled = applyPronunciationRules(input.slice(speechStart, speechEnd), pronunciationRules)
    val speakable = strippedForSpeech(ruled, locale)
    // The untouched leading and trailing whitespace is reattached, so the segment keeps its
    // original spacing after concatenation.
    return buildList {
        if (speechStart > 0) add(input.slice(0, speechStart))
        add(speakable)
        if (speechEnd < input.text.length) add(input.slice(speechEnd, input.text.length))
    }.let(SourceMappedText::concatenate)
}

/**
 * Runs are taken in list order, and the gaps before, between and after them become PROSE: length
 * 10 with one CODE run from 3 to 6 gives PROSE 0–3, CODE 3–6, PROSE 6–10, ends exclusive.
 */
private fun roleSegments(length: Int, runs: List<SpeechRun>): List<RoleSegment> {
    val raw = buildList {
        var cursor = 0
        runs.forEach { run ->
            if (cursor < run.start) add(RoleSegment(cursor, run.start, SpeechRole.PROSE))
            add(RoleSegment(run.start, run.endExclusive, run.role))
            cursor = run.endExclusive
        }
        if (cursor < length) add(RoleSegment(cursor, length, SpeechRole.PROSE))
    }
    // Adjacent segments with the same role are merged into one.
    return ArrayList<RoleSegment>().apply {
        raw.forEach { segment ->
            val last = lastOrNull()
            // A merge needs touching bounds and equal roles, so a PROSE run next to a PROSE gap
            // becomes one segment.
            if (last != null && last.endExclusive == segment.start && last.role == segment.role) {
                set(lastIndex, last.copy(endExclusive = segment.endExclusive))
            } else {
                add(segment)
            }
        }
    }
}

/**
 * The range is inclusive, hence endInclusive + 1 for substring's exclusive end.
 */
private fun String.isOneSemanticTokenIn(range: IntRange) =
    semanticWordRangesOf(substring(range.start, range.endInclusive + 1)).size == 1

fun speechProjectionOf(
    displayedSentence: String,
    pronunciationRules: List<PronunciationRule>,
    locale: Locale = Locale.ENGLISH,
    speechRuns: List<SpeechRun> = emptyList(),
): SpeechProjection {
    val runs = validatedSpeechRuns(displayedSentence, speechRuns)
    val displayed = SourceMappedText.identity(displayedSentence)
    // Only this path runs PlainTextNormalizer; segmented sentences get rules and stripping per
    // prose part, or symbol naming for CODE.
    val mapped = if (runs.isEmpty()) {
        displayed
            .rewriteAligned(PlainTextNormalizer.normalize(displayed.text))
            .let { applyPronunciationRules(it, pronunciationRules) }
            .let { strippedForSpeech(it, locale) }
    } else {
        roleSegments(displayedSentence.length, runs)
            .map { segment ->
                val part = displayed.slice(segment.start, segment.endExclusive)
                when (segment.role) {
                    SpeechRole.CODE -> codeForSpeech(part, locale)
                    else -> prosePartForSpeech(part, pronunciationRules, locale)
                }
            }
            .let(SourceMappedText::concatenate)
    }
    // The spoken text is tokenized twice: the wordRangesOf ranges become the projection's
    // spokenWords, and each is paired by position with a semanticWordRangesOf range to look up its
    // source span.
    val spokenWords = semanticWordRangesOf(mapped.text)
    val displayedWords = wordRangesOf(mapped.text)
    return SpeechProjection(
        displayed = displayedSentence,
        spoken = mapped.text,
        locale = locale,
        spokenWords = displayedWords,
        // A source span is kept only when it is one displayed token, or a single-origin span
        // that contains a letter or digit.
        displayedRanges = displayedWords.zip(spokenWords) { word, semantic ->
            mapped.sourceSpanWithLiteralWrappers(word, semantic, displayedSentence)?.takeIf {
                displayedSentence.isOneSemanticTokenIn(it) ||
                    (mapped.isSingleOriginSpan(semantic) &&
                        (it.start..it.endInclusive).any { i -> displayedSentence[i].isLetterOrDigit() })
            }
        },
    )
}

// Code symbols read by name, so inline code is spoken rather than skipped or spelled as noise.
private val CODE_SYMBOL_NAMES = mapOf(
    '_' to "underscore", '.' to "dot", '/' to "slash", '\\' to "backslash", '=' to "equals",
    '(' to "open paren", ')' to "close paren", '[' to "open bracket", ']' to "close bracket",
    '{' to "open brace", '}' to "close brace", '<' to "less than", '>' to "greater than",
    '#' to "hash", '$' to "dollar", '&' to "and", '|' to "pipe", '*' to "star", '+' to "plus",
    ':' to "colon", '@' to "at", '%' to "percent", '~' to "tilde", '^' to "caret",
)
/**
 * Each character this class matches is a key of CODE_SYMBOL_NAMES, so the lookup never yields
 * null; names are padded with spaces, turning "a.b" into "a dot b".
 */
private val CODE_SYMBOL = Regex("""[_./\\=()\[\]{}<>#$&|*+:@%~^]""")
/**
 * Zero-width match between a lowercase and an uppercase letter, so "getName" becomes "get Name";
 * it is applied after symbol naming.
 */
private val CODE_CAMEL_BOUNDARY = Regex("""(?<=\p{Ll})(?=\p{Lu})""")

/** Speakable form of an inline code part: symbols by name and camel-case humps as separate words; [locale] is not used. */
internal fun codeForSpeech(part: SourceMappedText, locale: Locale): SourceMappedText =
    part.replace(CODE_SYMBOL) { match -> " ${CODE_SYMBOL_NAMES[match.value[0]]} " }
        .replace(CODE_CAMEL_BOUNDARY, " ")
