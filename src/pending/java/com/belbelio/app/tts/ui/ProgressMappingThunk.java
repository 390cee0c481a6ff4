/*
 * Defers one of five computations on a single captured value until invoked. Kind 0 toggles reader
 * playback through a MainScreenBindingThunk. The other kinds derive a progress figure from a Pair,
 * a document processing progress, an in-progress MP3 state or a Float.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.tts.domain.model.Mp3GenerationProgress;
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;

// Shared lambda wrapper; kind selects which body runs.
public final class ProgressMappingThunk implements Function0 {
    public final int kind;
    public final Object value;

    public ProgressMappingThunk(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        Object value = this.value;
        // The value is cast separately in each branch, so the constructor's kind must match the
        // value's real type or invoke throws. Kind 4 and all other values take the Float branch.
        switch (kind) {
            case 0:
                return MainScreenKt$MainScreen$21.runToggleReaderPlayback((MainScreenBindingThunk) value);
            case 1:
                return MainScreenKt$MainScreen$21$1$1$3$2$1.progressFraction((Pair) value);
            case 2:
                return MainScreenKt$MainScreen$21$1$1$3$2$1.progressValue((DocumentProcessingProgress) value);
            case 3:
                return MainScreenKt$MainScreenPreviewDark$PreviewMainScreenWrapper$1.progressOf((Mp3GenerationProgress.InProgress) value);
            default:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.readingProgressValue((Float) value);
        }
    }
}
