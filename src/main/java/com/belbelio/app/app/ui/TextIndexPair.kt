package com.belbelio.app.app.ui

// Pairs the text with its index
suspend fun createInitialTextIndexPair(text: String, index: Int): Pair<String, Int> {
    // Callers must be in a coroutine, although nothing here suspends.
    return Pair(text, index)
}
