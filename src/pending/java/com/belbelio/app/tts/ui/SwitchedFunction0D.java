/*
 * Serves seven no-argument callbacks from three untyped values: receiver, callback and state.
 * invoke casts them back per mode. The field names don't fix their types. The callback field
 * carries a Context in mode 1 and a TtsVoicePreference in mode 5, and the receiver field is an
 * Integer in modes 2 and 4. The values reach a text-selection toolbar, the main playback action,
 * PDF page jumps, timer entry, voice selection or a diagnostics reset.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;
import com.belbelio.app.playback.TtsVoicePreference;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SwitchedFunction0D implements Function0 {
    public final int mode;
    public final Object receiver;
    public final Object callback;
    public final Object state;

    /**
     * The general form takes an explicit mode last; a mode outside 0 to 5 reaches resetAndDismiss,
     * which then needs a Function0 in callback and two O.DocumentSource values.
     */
    public SwitchedFunction0D(Object receiver, Object callback, Object state, int mode) {
        this.mode = mode;
        this.receiver = receiver;
        this.callback = callback;
        this.state = state;
    }

    /**
     * Always produces mode 6. The callback comes first here, and the default branch also passes
     * callback before receiver and state.
     */
    public SwitchedFunction0D(Function0 callback, O.DocumentSource receiver, O.DocumentSource state) {
        this.mode = 6;
        this.callback = callback;
        this.receiver = receiver;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return BookmarkTextToolbar.captureSelection$lambda$1((BookmarkTextToolbar) this.receiver, (Function0) this.callback, (g0.SelectionBounds) this.state);
            case 1:
                // Needs a MainViewModel, a Context and a ContentSource, in that order.
                return MainScreenKt$MainScreen$21.onPrimaryPlaybackAction$lambda$2$lambda$1((MainViewModel) this.receiver, (Context) this.callback, (ContentSource) this.state);
            case 2:
                return PlaybackControlsKt$UnifiedPlaybackControls$17.onPdfJumpConfirm$lambda$7$lambda$5$lambda$4((Integer) this.receiver, (Function1) this.callback, (O.DocumentSource) this.state);
            case 3:
                return PlaybackControlsKt$UnifiedPlaybackControls$21.onCustomMinutesConfirm$lambda$9$lambda$4$lambda$3((O.DocumentSource) this.receiver, (Function1) this.callback, (O.DocumentSource) this.state);
            case 4:
                // Mode 4 casts the callback field to O.DocumentSource, so it holds state there,
                // not a function.
                return PlaybackControlsKt$UnifiedPlaybackControls$9.openPdfJumpWithPage((Integer) this.receiver, (O.DocumentSource) this.callback, (O.DocumentSource) this.state);
            case 5:
                return PlaybackControlsKt$VoiceSelector$1$4.invoke$lambda$3$lambda$2$lambda$1((Function1) this.receiver, (TtsVoicePreference) this.callback, (O.DocumentSource) this.state);
            default:
                return AnonymousDiagnosticsDialogKt.resetAndDismiss((Function0) this.callback, (O.DocumentSource) this.receiver, (O.DocumentSource) this.state);
        }
    }
}
