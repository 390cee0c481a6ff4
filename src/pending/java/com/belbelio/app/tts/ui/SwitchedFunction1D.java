/*
 * Provides five stateless one-argument callbacks for the reader renderer and the text tools. The
 * callbacks ignore a follow-ownership change, accept an index or bookmark, compute a follow
 * offset, or ignore a text change. Each mode casts the value to the type its target expects.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.reader.ReaderFollowOwnership;

import kotlin.jvm.functions.Function1;

public final class SwitchedFunction1D implements Function1 {
    public final int mode;

    /**
     * Modes 0 to 3 are named; any other value, 4 for example, takes a String and goes to
     * ignoreTextChange.
     */
    public SwitchedFunction1D(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                return ReaderRenderersKt.ignoreFollowOwnership((ReaderFollowOwnership) value);
            case 1:
                return ReaderRenderersKt.isIndexAccepted((Integer) value);
            case 2:
                return ReaderRenderersKt.isBookmarkAccepted((ReaderSelectionBookmark) value);
            case 3:
                // Mode 3 returns followOffsetFor's result, while mode 0 takes the same
                // ReaderFollowOwnership argument and passes it to ignoreFollowOwnership.
                return ReaderRenderersKt.followOffsetFor((ReaderFollowOwnership) value);
            default:
                return ReaderToolsScreensKt.ignoreTextChange((String) value);
        }
    }
}
