package com.belbelio.app.service

/** Rough English syllable count, used to weigh how long a word takes to speak. */
internal object Syllables {
    private const val VOWELS = "aeiouy"

    /** Vowel groups in the word's letters, less a silent final "e"; at least 1 for any word with letters. */
    fun inWord(token: String): Int {
        val letters = token.lowercase().filter { it.isLetter() }
        if (letters.isEmpty()) return 0
        var groups = 0
        var inVowel = false
        for (ch in letters) {
            val vowel = ch in VOWELS
            if (vowel && !inVowel) groups++
            inVowel = vowel
        }
        if (letters.length > 2 && letters.endsWith('e') && !letters.endsWith("le") && letters[letters.length - 2] !in VOWELS) groups--
        return groups.coerceAtLeast(1)
    }
}
