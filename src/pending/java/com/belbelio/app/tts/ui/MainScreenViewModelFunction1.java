/*
 * Holds a view model and a context and passes both, plus the single call argument, to a main
 * screen helper. Kind 0 treats the argument as a Long for the MP3 seek helper; any other kind
 * treats it as input text.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function1;

// Shared lambda wrapper; kind selects which body runs.
public final class MainScreenViewModelFunction1 implements Function1 {
    public final int kind;
    public final MainViewModel model;
    public final Context context;

    public MainScreenViewModelFunction1(MainViewModel model, Context context, int kind) {
        this.kind = kind;
        this.model = model;
        this.context = context;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                // Unboxing a null argument here throws a NullPointerException.
                long longValue = (Long) arg;
                return MainScreenKt$MainScreen$21.onSeekMp3(model, context, longValue);
            }
            default: {
                String text = (String) arg;
                return MainScreenKt$MainScreen$21.onInputTextChanged(model, context, text);
            }
        }
    }
}
