/*
 * Builds the per-channel slider callbacks for the color customizer. Each instance holds the outer
 * callback and a long color value. When called with a channel integer it passes all three values
 * to the red, green or blue handler that its mode selects.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function1;

public final class LongFunction1 implements Function1 {
    public final int mode;
    public final Function1 onChannelChange;
    public final long background;

    public LongFunction1(Function1 onChannelChange, long background, int mode) {
        // Mode 0 means red and 1 means green. Any other value, 2 for example, means blue.
        this.mode = mode;
        this.onChannelChange = onChannelChange;
        this.background = background;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // Unboxing here throws NullPointerException on null before any handler runs.
        int channelValue = (Integer) value;
        switch (this.mode) {
            case 0:
                return ColorCustomizerKt.onRedChannelChanged(this.onChannelChange, this.background, channelValue);
            case 1:
                return ColorCustomizerKt.onGreenChannelChanged(this.onChannelChange, this.background, channelValue);
            default:
                return ColorCustomizerKt.onBlueChannelChanged(this.onChannelChange, this.background, channelValue);
        }
    }
}
