/*
 * Turns a stored int into a two-argument callback that receives an O.Composer and an Integer and
 * calls one of two preview functions. The flags come first in each call.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function2;

public final class IndexedFunction2 implements Function2 {
    public final int mode;
    public final int flags;

    /**
     * The flags value comes before the mode here, so swapping the two ints picks the wrong target
     * without any error.
     */
    public IndexedFunction2(int flags, int mode) {
        this.mode = mode;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        O.Composer composer = (O.Composer) first;
        // The second argument is unboxed, so a null there throws NullPointerException.
        int intValue = (Integer) second;
        switch (this.mode) {
            case 0:
                return BackgroundLoadingIndicatorKt.invokePreviewContent(this.flags, composer, intValue);
            default:
                return MainScreenKt.mainScreenPreviewDarkEntry(this.flags, composer, intValue);
        }
    }
}
