/*
 * Captures a flag, a view model, a context and two state holders at construction. When invoked
 * with no arguments, it passes all five in that order to a single transport flash toggle helper
 * and returns its result.
 */
package com.belbelio.app.tts.ui;

import O.d0_2;
import O.b0_2;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function0;

public final class MainScreenBindingThunk implements Function0 {
    public final boolean enabled;
    public final MainViewModel model;
    public final Context context;
    public final d0_2 state;
    public final b0_2 position;

    public MainScreenBindingThunk(boolean enabled, MainViewModel model, Context context, d0_2 state, b0_2 position) {
        this.enabled = enabled;
        this.model = model;
        this.context = context;
        this.state = state;
        this.position = position;
    }

    @Override
    public final Object invoke() {
        MainViewModel model = this.model;
        Context context = this.context;
        // ProgressMappingThunk's kind 0 takes an instance of this class as its value and hands it
        // to the reader playback toggle, so that path ends up here.
        return MainScreenKt$MainScreen$21.onTransportFlashToggle(enabled, model, context, state, position);
    }
}
