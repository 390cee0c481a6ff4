/*
 * Holds two O.DocumentSource values and, when called with no arguments, passes them in stored
 * order to one of three handlers: opening the table of contents, opening the custom timer dialog
 * or requesting a debug report.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class SwitchedFunction0C implements Function0 {
    public final int mode;
    public final O.DocumentSource firstState;
    public final O.DocumentSource secondState;

    /**
     * The mode comes last; swapping the two states changes which one each handler sees first.
     */
    public SwitchedFunction0C(O.DocumentSource firstState, O.DocumentSource secondState, int mode) {
        this.mode = mode;
        this.firstState = firstState;
        this.secondState = secondState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Mode 0 opens the table of contents and 1 the custom timer dialog; any other value
        // requests the debug report.
        switch (this.mode) {
            case 0:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$3$4$3.openTocFromActionsMenu$lambda$4(this.firstState, this.secondState);
            case 1:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$4$2$4.openCustomTimerDialog$lambda$2(this.firstState, this.secondState);
            default:
                return SettingsScreenKt$SettingsScreen$3$1$7$1.onSendDebugReportRequested$lambda$10$lambda$9(this.firstState, this.secondState);
        }
    }
}
