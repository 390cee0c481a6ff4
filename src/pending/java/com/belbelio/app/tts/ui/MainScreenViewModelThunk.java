/*
 * Turns a view model and a context into a no-argument action. Kind picks among opening the
 * document picker, starting MP3 generation, submitting input and cancelling MP3 generation. Each
 * action receives the same two captured values.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function0;

// Shared lambda wrapper; kind selects which body runs.
public final class MainScreenViewModelThunk implements Function0 {
    public final int kind;
    public final MainViewModel model;
    public final Context context;

    public MainScreenViewModelThunk(MainViewModel model, Context context, int kind) {
        this.kind = kind;
        this.model = model;
        this.context = context;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return MainScreenKt$MainScreen$19$1.openDocumentPicker(model, context);
            case 1:
                return MainScreenKt$MainScreen$21.onGenerateMp3(model, context);
            case 2:
                return MainScreenKt$MainScreen$21.onSubmitInput(model, context);
            // Kind 3 and any value outside 0 to 2 land here, so an unexpected kind cancels
            // generation instead of failing.
            default:
                return MainScreenKt$MainScreen$21.onCancelMp3Generation(model, context);
        }
    }
}
