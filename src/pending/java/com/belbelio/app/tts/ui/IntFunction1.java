/*
 * Binds an int index to a one-argument callback that takes an E0.PlaybackStatus and forwards both
 * to one of two reader helpers, the index first.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function1;

public final class IntFunction1 implements Function1 {
    public final int mode;
    public final int index;

    /**
     * The index comes before the mode; any mode other than 0 selects the FullTextDisplayArea
     * helper.
     */
    public IntFunction1(int index, int mode) {
        this.mode = mode;
        this.index = index;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // The cast happens before the switch, so both modes reject any other argument type.
        E0.PlaybackStatus status = (E0.PlaybackStatus) value;
        switch (this.mode) {
            case 0:
                return ReaderRenderersKt$DenseDocumentView$7$1$1.invoke$lambda$3(this.index, status);
            default:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.invoke$lambda$9(this.index, status);
        }
    }
}
