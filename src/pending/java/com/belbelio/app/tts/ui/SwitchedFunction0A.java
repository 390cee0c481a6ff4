/*
 * Packages a Function0 action and an O.DocumentSource into a no-argument callback for three
 * playback-menu handlers and one diagnostics-dialog handler. Every target receives the action
 * first and the state second.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class SwitchedFunction0A implements Function0 {
    public final int mode;
    public final Function0 action;
    public final O.DocumentSource state;

    public SwitchedFunction0A(Function0 action, O.DocumentSource state, int mode) {
        // The mode is the last constructor argument.
        this.mode = mode;
        this.action = action;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Modes 0 to 2 pick the menu helpers. Any other value, 3 for example, goes to
        // cancelSendAndDismiss.
        switch (this.mode) {
            case 0:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$3$4$3.closeMenuAndRun(this.action, this.state);
            case 1:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$4$1.dismissAndOpenTimerMenu(this.action, this.state);
            case 2:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$4$2$4.runAndCloseTimerMenu(this.action, this.state);
            default:
                return AnonymousDiagnosticsDialogKt.cancelSendAndDismiss(this.action, this.state);
        }
    }
}
