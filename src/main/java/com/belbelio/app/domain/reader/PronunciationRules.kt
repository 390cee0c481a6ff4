/*
 * Checks pronunciation rules and rewrites text with them: apply validates each enabled rule,
 * throwing if any fails, then scans left to right, substituting the first matching phrase at each
 * position and copying other characters singly. Replacements are never rescanned.
 */
package com.belbelio.app.domain.reader

object PronunciationRules {
    const val MAX_RULES = 200
    const val MAX_PHRASE = 120
    const val MAX_REPLACEMENT = 240

    fun validate(rule: PronunciationRule): PronunciationRule {
        val phrase = rule.phrase.trim()
        val replacement = rule.replacement.trim()
        require(phrase.length in 1..MAX_PHRASE) { "Phrase must be 1–$MAX_PHRASE characters." }
        require(replacement.length in 1..MAX_REPLACEMENT) { "Pronunciation must be 1–$MAX_REPLACEMENT characters." }
        // Rejects characters below code 32 except newline and tab.
        require((phrase + replacement).none { it.code < 32 && it != '\n' && it != '\t' }) { "Control characters are not allowed." }
        return rule.copy(phrase = phrase, replacement = replacement)
    }

    fun apply(text: String, rules: List<PronunciationRule>): String {
        // Longest phrases first; ties keep their original order.
        val active = rules.asSequence().filter { it.enabled }.map(::validate)
            .withIndex().sortedWith(compareByDescending<IndexedValue<PronunciationRule>> { it.value.phrase.length }.thenBy { it.index })
            .map { it.value }.toList()
        if (active.isEmpty() || text.isEmpty()) return text
        val out = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            // Because longer phrases sort first, "new york" wins over "new" at the same position.
            val rule = active.firstOrNull {
                i + it.phrase.length <= text.length &&
                    text.regionMatches(i, it.phrase, 0, it.phrase.length, ignoreCase = !it.caseSensitive)
            }
            // Example: rule "Dr"→"Doctor" on "Dr X" matches at i=0, appends "Doctor", and moves i
            // to 2.
            if (rule == null) out.append(text[i++]) else { out.append(rule.replacement); i += rule.phrase.length }
        }
        return out.toString()
    }
}
