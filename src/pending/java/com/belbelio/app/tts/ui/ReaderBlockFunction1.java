/*
 * Wraps a captured Function0 in a one-argument callback that casts its argument to b_2 and passes
 * both to a tap helper. Kind 0 uses the dense document view's single-tap handler. Any other kind
 * uses the full text area's invoke-and-consume helper.
 */
package com.belbelio.app.tts.ui;

import g0.b_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Shared lambda wrapper; kind selects which body runs.
public final class ReaderBlockFunction1 implements Function1 {
    public final int kind;
    public final Function0 action;

    public ReaderBlockFunction1(int kind, Function0 action) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final Object invoke(Object arg) {
        int kind = this.kind;
        Function0 action = this.action;
        // The cast runs before the switch, so a wrong-typed argument fails the same way for every
        // kind.
        b_2 item = (b_2) arg;
        switch (kind) {
            case 0:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.handleSingleTap(action, item);
            default:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.invokeAndConsume(action, item);
        }
    }
}
