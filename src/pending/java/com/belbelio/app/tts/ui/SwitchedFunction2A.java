/*
 * Wraps two composable renderers as two-argument callbacks. Each receives an O.Composer and an
 * Integer and adds them after four captured values. The constructor overload picks the renderer: a
 * String subject gives the color channel slider, and a Function0 subject gives the pronunciation
 * rules screen.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class SwitchedFunction2A implements Function2 {
    public final int mode;
    /**
     * Stored as Object so one field can hold either the String label or the Function0. invoke
     * casts it back to the type that goes with the mode.
     */
    public final Object subject;
    public final int value;
    public final Function1 callback;
    public final int flags;

    /**
     * Always produces mode 0, with the value coming before the callback.
     */
    public SwitchedFunction2A(String subject, int value, Function1 callback, int flags) {
        this.mode = 0;
        this.subject = subject;
        this.value = value;
        this.callback = callback;
        this.flags = flags;
    }

    /**
     * Always produces mode 1; here the callback precedes the value, the reverse of the String
     * overload.
     */
    public SwitchedFunction2A(Function0 subject, Function1 callback, int value, int flags) {
        this.mode = 1;
        this.subject = subject;
        this.callback = callback;
        this.value = value;
        this.flags = flags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch (this.mode) {
            case 0:
                // The second argument is cast to Integer rather than unboxed, so a null reaches
                // the renderer unchanged.
                return ColorCustomizerKt.renderChannelSlider((String) this.subject, this.value, this.callback, this.flags, (O.Composer) first, (Integer) second);
            default:
                return ReaderToolsScreensKt.recomposePronunciationRulesScreen((Function0) this.subject, this.callback, this.value, this.flags, (O.Composer) first, (Integer) second);
        }
    }
}
