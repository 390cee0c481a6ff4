/*
 * Adapts three one-argument calls to a single Function1 type, choosing the target by the kind
 * fixed at construction and casting the argument to the type that target expects.
 */
package com.belbelio.app.tts.domain.usecase;

import C5.f_2;

import com.belbelio.app.tts.domain.model.SentenceTiming;

import kotlin.jvm.functions.Function1;

public final class UseCaseDispatchFunction implements Function1 {
    public final int kind;

    public UseCaseDispatchFunction(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return LoadAssociatedContentUseCase$invoke$2.sentenceText((SentenceTiming) obj);
            case 1:
                return GenerateMp3UseCase.configureJson((f_2) obj);
            // Any kind other than 0 or 1 lands here, so kind 2 and out-of-range values both go to
            // SentenceTimingLoader.
            default:
                return SentenceTimingLoader.configureJson((f_2) obj);
        }
    }
}
