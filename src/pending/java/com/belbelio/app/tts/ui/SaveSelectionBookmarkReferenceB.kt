/*
 * Exposes MainViewModel.saveSelectionBookmark as a function value that takes one
 * ReaderSelectionBookmark and forwards it unchanged.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

private class SaveSelectionBookmarkReferenceB(
    private val receiver: MainViewModel,
) : (ReaderSelectionBookmark) -> Unit {
    override fun invoke(p0: ReaderSelectionBookmark) = receiver.saveSelectionBookmark(p0)
}
