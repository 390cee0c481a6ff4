/*
 * Defers one of five calls on a held receiver until invoke runs, as a zero-argument Kotlin
 * function. Modes 0 to 3 apply SentenceRenderer's shutdown and stop helpers to a TextToSpeech, and
 * any other mode builds a value from a VocaPlaybackService.
 */
package com.belbelio.app.service;

import android.speech.tts.TextToSpeech;

import kotlin.jvm.functions.Function0;

public final class SpeechSupplier implements Function0 {
    public final int mode;
    /**
     * Must be a TextToSpeech for modes 0 to 3 and a VocaPlaybackService for any other mode, since
     * invoke casts it without checking.
     */
    public final Object receiver;

    public SpeechSupplier(int i, Object obj) {
        this.mode = i;
        this.receiver = obj;
    }

    @Override
    public final Object invoke() {
        Object result;
        switch (this.mode) {
            case 0:
                result = SentenceRenderer.shutdownTts((TextToSpeech) this.receiver);
                break;
            case 1:
                result = SentenceRenderer.stopClient((TextToSpeech) this.receiver);
                break;
            case 2:
                result = SentenceRenderer.stopPerformingClient((TextToSpeech) this.receiver);
                break;
            case 3:
                result = SentenceRenderer.stopInflightSpeech((TextToSpeech) this.receiver);
                break;
            // Also reached by negative modes such as -1.
            default:
                result = VocaPlaybackService.createLazyValue((VocaPlaybackService) this.receiver);
                break;
        }
        return result;
    }
}
