/*
 * Behaves the same as SelectionBookmarkSaveA: it is a Function1 that casts its bound receiver to
 * MainViewModel and forwards each ReaderSelectionBookmark to saveSelectionBookmark.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

internal class SelectionBookmarkSaveB(
    boundReceiver: Any?
) : kotlin.jvm.internal.i_2(1, 0, MainViewModel::class.java, boundReceiver, "saveSelectionBookmark", "saveSelectionBookmark(Lcom/belbelio/app/tts/ui/ReaderSelectionBookmark;)V"), Function1<ReaderSelectionBookmark, Unit> {
    override fun invoke(p0: ReaderSelectionBookmark) {
        (receiver as MainViewModel).saveSelectionBookmark(p0)
    }
}
