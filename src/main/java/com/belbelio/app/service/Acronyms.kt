package com.belbelio.app.service

private const val MIN_SHOUTED_LETTERS = 8   // fewest letters for a sentence to count as shouted

/** Plain-text form of [spokenAsWords]. */
fun spokenAsWords(text: String): String =
    spokenAsWords(SourceMappedText.identity(text)).text

/**
 * Rewrites runs of two or more capitals as capitalised words (`TECH` → `Tech`). Outside a
 * shouted sentence, tokens of 2 to [MAX_ACRONYM_LETTERS] letters are kept as spelled-out
 * acronyms. Returns [input] itself when nothing changed.
 */
fun spokenAsWords(input: SourceMappedText): SourceMappedText {
    val text = input.text
    // Cheap common-case exit: without an uppercase letter there is nothing to rewrite.
    if (!text.any { it.isUpperCase() }) return input
    // Shouting is judged once over the whole input text, not per token.
    val shoutedSentence = isShoutedSentence(text)
    var changed = false
    val spoken = input.replace(CAPITALISED) { match ->
        val token = match.value
        // In shouted text every run is rewritten, short ones included. For example, "NASA IS GREAT
        // TODAY" becomes "Nasa Is Great Today".
        if (shoutedSentence || !isSpelledOutAcronym(token)) {
            changed = true
            token[0] + token.substring(1).lowercase()
        } else token
    }
    return if (changed) spoken else input
}

/**
 * A **sentence** reads as all-caps only if it has at least [MIN_SHOUTED_LETTERS] letters and
 * none of them is lowercase.
 */
internal fun isShoutedSentence(sentence: String): Boolean {
    var letters = 0
    for (c in sentence) {
        if (c.isLetter()) {
            if (c.isLowerCase()) return false
            letters++
        }
    }
    // Non-letters are ignored, so "OK!" counts 2 letters and is not shouted.
    return letters >= MIN_SHOUTED_LETTERS
}

private const val MAX_ACRONYM_LETTERS = 5   // most letters a token may have to stay an acronym

/** A whole-word run of two or more uppercase letters. */
private val CAPITALISED = Regex("\\b\\p{Lu}{2,}\\b")

/**
 * CAPITALISED matches only all-uppercase runs, so for those tokens this reduces to a length test:
 * "NASA" stays, while "TECHNO" becomes "Techno".
 */
fun isSpelledOutAcronym(token: String): Boolean =
    token.count { it.isLetter() } in 2..MAX_ACRONYM_LETTERS &&
        token.none { it.isLetter() && it.isLowerCase() } &&
        token.any { it.isLetter() }
