/*
 * Binds a Function1 and an O.DocumentSource into a no-argument callback for a timer-menu handler,
 * a voice selector handler or the pronunciation-rule preview. Each target takes the function first
 * and the state second.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SwitchedFunction0E implements Function0 {
    public final int mode;
    public final Function1 callback;
    public final O.DocumentSource state;

    /**
     * The mode is the last argument.
     */
    public SwitchedFunction0E(Function1 callback, O.DocumentSource state, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Mode 0 selects the timer menu and 1 the voice selector. Any other value, 2 for example,
        // selects onPreviewClick.
        switch (this.mode) {
            case 0:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$4$2$4.invoke$lambda$16$lambda$15$lambda$14$lambda$11$lambda$10$lambda$9$lambda$8$lambda$4(this.callback, this.state);
            case 1:
                return PlaybackControlsKt$VoiceSelector$1$4.invoke$lambda$3$lambda$2(this.callback, this.state);
            default:
                return ReaderToolsScreensKt$PronunciationRulesScreen$4.onPreviewClick(this.callback, this.state);
        }
    }
}
