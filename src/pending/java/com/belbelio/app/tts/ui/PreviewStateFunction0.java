/*
 * Adapts three playback commands on a PreviewState to no-argument actions. Kind 0 toggles
 * playback, kind 1 moves to the previous sentence, and kind 2 or any other value moves to the
 * next.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class PreviewStateFunction0 implements Function0 {
    public final int kind;
    public final PreviewState previewState;

    public PreviewStateFunction0(PreviewState previewState, int i) {
        this.kind = i;
        this.previewState = previewState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        PreviewState previewState = this.previewState;
        switch (i) {
            case 0:
                return MainScreenKt$MainScreenPreviewDark$PreviewMainScreenWrapper$1.dispatchTogglePlayback(previewState);
            case 1:
                return MainScreenKt$MainScreenPreviewDark$PreviewMainScreenWrapper$1.dispatchPreviousSentence(previewState);
            default:
                return MainScreenKt$MainScreenPreviewDark$PreviewMainScreenWrapper$1.dispatchNextSentence(previewState);
        }
    }
}
