/*
 * Adapts a MainViewModel into a one-argument function that forwards a selection bookmark to
 * saveSelectionBookmark.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

private class SaveSelectionBookmarkReferenceA(
    private val receiver: MainViewModel,
) : (ReaderSelectionBookmark) -> Unit {
    override fun invoke(p0: ReaderSelectionBookmark) = receiver.saveSelectionBookmark(p0)
}
