package com.belbelio.app.service

import com.belbelio.app.playback.SpeechPace
import com.belbelio.app.tts.domain.util.SentenceParser

// Estimates word start times and sentence durations from weighted token lengths.
object EstimatedWordTiming {

    /**
     * Each digit adds 18 units on top of the token's syllable weight.
     */
    private const val DIGIT_WEIGHT = 18

    /**
     * Units per syllable; abbreviation weights and spelled-out letters are multiples of this.
     */
    private const val SYLLABLE = 10

    /**
     * Added to every token, so even a token with no weight advances the cursor (3 × 22 = 66 ms at
     * 1x).
     */
    private const val WORD_INTERCEPT = 3

    const val COMMA_PAUSE = 12

    /**
     * Added only after a non-final token that ends an inner sentence.
     */
    private const val SENTENCE_PAUSE = 26

    private const val CLAUSE_PAUSE = 20

    /**
     * Stripped before the abbreviation lookup, so "Dr.," still matches "dr.".
     */
    private const val TRAILING_SILENT = ",;:)]}\"'”’"

    private const val LEADING_WRAPPERS = "([{\"'“‘"

    private const val TRAILING_WRAPPERS = ")]}\"'”’"

    // Known abbreviations are entered with their spoken syllabic weight.
    private val ABBREVIATION_SYLLABLES = mapOf(
        "mr." to 2, "mrs." to 2, "ms." to 1, "dr." to 2, "prof." to 3,
        "sr." to 2, "jr." to 2, "vs." to 2, "etc." to 4, "e.g." to 4, "i.e." to 2,
    )

    /**
     * These symbols are timed even standing alone; in "50 %" the "%" becomes its own 20-unit
     * token.
     */
    private val SYMBOL_WEIGHTS = mapOf('%' to 20, '$' to 20, '€' to 20, '£' to 10, '&' to 10, '@' to 10, '+' to 10, '=' to 20)

    // Start offset of each word in milliseconds; parameters are milliseconds per unit at 1x speed.
    fun plan(
        sentence: String,
        speed: Float,
        msPerUnitAt1x: Double = 22.0,
        pauseUnitMsAt1x: Double = msPerUnitAt1x,
    ): List<EstimatedWord> {
        // A blank sentence returns an empty list before any cursor work.
        val words = weightedWords(sentence)
        if (words.isEmpty()) return emptyList()
        // Speed is clamped before dividing, so per-unit time shrinks as speed rises; 22 ms at 2x
        // is 11 ms, if 2x is within the clamp range.
        val speedFactor = SpeechPace.clampSpeed(speed).toDouble()
        val speechUnitMs = msPerUnitAt1x / speedFactor
        val pauseUnitMs = pauseUnitMsAt1x / speedFactor
        val result = ArrayList<EstimatedWord>(words.size)
        // The cursor stays a double so per-word truncation does not accumulate.
        var cursorMs = 0.0
        // The first word always starts at 0; each later one starts where the previous word's
        // speech and pause end.
        words.forEach { word ->
            result += EstimatedWord(word.range, cursorMs.toLong())
            // A word of 13 speech units ending in a comma (12 pause units) advances 25 × 22 = 550
            // ms at 1x.
            cursorMs += word.speechWeight * speechUnitMs + word.pauseWeight * pauseUnitMs
        }
        return result
    }

    // Whole-sentence duration estimate, scaled by the clamped playback speed.
    fun estimatedDurationMs(
        sentence: String,
        speed: Float,
        msPerUnitAt1x: Double = 22.0,
        pauseUnitMsAt1x: Double = msPerUnitAt1x,
    ): Long {
        val speechUnits = weightedSpeechLengthOf(sentence)
        val pauseUnits = pauseUnitsOf(sentence)
        // Zero when the sentence yields no timing tokens.
        if (speechUnits + pauseUnits <= 0) return 0
        // 40 speech and 12 pause units at the default 22 ms give 1144 ms at 1x.
        val atUnitSpeed = speechUnits * msPerUnitAt1x + pauseUnits * pauseUnitMsAt1x
        return (atUnitSpeed / SpeechPace.clampSpeed(speed)).toLong()
    }

    fun weightedLengthOf(sentence: String): Int =
        weightedWords(sentence).sumOf { it.speechWeight + it.pauseWeight }

    fun weightedSpeechLengthOf(sentence: String): Int =
        weightedWords(sentence).sumOf { it.speechWeight }

    fun pauseUnitsOf(sentence: String): Int =
        weightedWords(sentence).sumOf { it.pauseWeight }

    // Pause after the token's last punctuation mark, ignoring closing wrappers.
    internal fun pauseWeightOf(token: String): Int =
        when (token.trimEnd { it in TRAILING_WRAPPERS }.lastOrNull()) {
            ',' -> COMMA_PAUSE
            ';', ':', '—', '–' -> CLAUSE_PAUSE
            else -> 0
        }

    // Word ranges plus a single-character range for each weighted symbol standing outside a word.
    internal fun timingTokenRangesOf(sentence: String): List<IntRange> {
        val words = wordRangesOf(sentence)
        val result = ArrayList<IntRange>(words.size + 2)
        var wordIndex = 0
        var offset = 0
        while (offset < sentence.length) {
            val word = words.getOrNull(wordIndex)
            // Once the offset reaches the next word, the whole word is emitted and skipped over.
            if (word != null && offset >= word.first) {
                result.add(word)
                offset = word.last + 1
                wordIndex++
            } else {
                // Other characters between words, such as spaces and bare punctuation, produce no
                // token.
                if (sentence[offset] in SYMBOL_WEIGHTS) result.add(IntRange(offset, offset))
                offset++
            }
        }
        return result
    }

    // Speech and pause weights per timing token; the last token never gets the inner-sentence pause.
    internal fun weightedWords(sentence: String): List<WeightedWord> {
        if (sentence.isBlank()) return emptyList()
        // Judged once for the whole sentence, so every token's acronym test gets the same verdict.
        val shouted = isShoutedSentence(sentence)
        val spans = timingTokenRangesOf(sentence)
        val lastIndex = spans.lastIndex
        return spans.mapIndexed { index, span ->
            val token = sentence.substring(span.first, span.last + 1)
            WeightedWord(
                range = span,
                speechWeight = spokenWeightOf(token, shouted) + WORD_INTERCEPT,
                pauseWeight = pauseWeightOf(token) +
                    if (index < lastIndex && endsAnInnerSentence(token)) SENTENCE_PAUSE else 0,
            )
        }
    }

    // True when the unwrapped token ends with a period that is not an abbreviation's.
    internal fun endsAnInnerSentence(token: String): Boolean {
        // Wrappers are removed first, so "end.)" and "(end.)" both count as ending in a period.
        val core = token.trimStart { it in LEADING_WRAPPERS }
            .trimEnd { it in TRAILING_WRAPPERS }
        if (!core.endsWith('.') || SentenceParser.isAbbreviationToken(core)) return false
        // A bare "." or "..." with no letter or digit does not end a sentence.
        return core.any(Char::isLetterOrDigit)
    }

    // Alternating letters and periods, such as `U.S.`
    internal fun isDottedInitialism(token: String): Boolean {
        // At least four characters and two periods are required, so "A." is never an initialism.
        if (token.length < 4 || token.count { it == '.' } < 2) return false
        var expectLetter = true
        for (character in token) {
            when {
                expectLetter && !character.isLetter() -> return false
                !expectLetter && character != '.' -> return false
            }
            expectLetter = !expectLetter
        }
        // True only when the token ends on a period: "U.S." passes, "U.S" fails.
        return expectLetter
    }

    // Spoken length of one token; spelled-out letters weigh one syllable each, W three.
    internal fun spokenWeightOf(token: String, inShoutedSentence: Boolean = false): Int {
        val bare = token.trimEnd { it in TRAILING_SILENT }
        // Abbreviations return early, skipping digit and symbol weights; "etc." weighs 40 units.
        ABBREVIATION_SYLLABLES[bare.lowercase()]?.let { return it * SYLLABLE }
        // Digits and symbols are counted on the raw token, trailing punctuation included.
        val digitLength = token.count { it.isDigit() }
        val symbolLength = token.sumOf { SYMBOL_WEIGHTS[it] ?: 0 }
        val letterLength = when {
            // Shouted sentences skip the acronym test; dotted initialisms are spelled out
            // regardless, so "W.H.O." weighs 30 + 10 + 10 = 50.
            isDottedInitialism(bare) || (!inShoutedSentence && isSpelledOutAcronym(token)) ->
                token.sumOf { (if (!it.isLetter()) 0 else if (it == 'w' || it == 'W') 30 else 10).toInt() }
            else -> Syllables.inWord(token) * SYLLABLE
        }
        return digitLength * DIGIT_WEIGHT + symbolLength + letterLength
    }
}
