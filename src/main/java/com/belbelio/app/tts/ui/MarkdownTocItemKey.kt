/*
 * Turns an index-and-item key function into an index-only one by looking up items[index].
 */
package com.belbelio.app.tts.ui

internal class MarkdownTocItemKey<T>(
    private val key: ((Int, T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
