/*
 * Routes a one-argument callback to either a main screen seek action or a markdown link-tap
 * handler. The untyped source, target and extra fields are cast differently in each branch. The
 * caller must therefore build the instance with objects whose types match the kind it passes.
 */
package com.belbelio.app.tts.ui;

import G0.f_2;

import com.belbelio.app.app.ui.MainViewModel;

import g0.b_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import O.d0_2;

import y0.H0_2;

// Shared lambda wrapper; kind selects which body runs.
public final class MainScreenOrMarkdownFunction1 implements Function1 {
    public final int kind;
    public final Object source;
    public final Object target;
    public final d0_2 state;
    public final Object extra;

    public MainScreenOrMarkdownFunction1(Object source, Object target, d0_2 state, Object extra, int kind) {
        this.kind = kind;
        this.source = source;
        this.target = target;
        this.state = state;
        this.extra = extra;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                // Kind 0 needs an Integer argument, a ContentSource as source, a MainViewModel as
                // target and a d0_2 as extra. A mismatch throws ClassCastException at these casts.
                int intValue = (Integer) arg;
                MainViewModel model = (MainViewModel) this.target;
                d0_2 first = this.state;
                d0_2 second = (d0_2) this.extra;
                return MainScreenKt.seekToSentenceAction((ContentSource) source, model, first, second, intValue);
            }
            default: {
                // Every other kind reads the argument as b_2, source as f_2, target as a Function0
                // and extra as H0_2.
                b_2 item = (b_2) arg;
                return MarkdownRendererKt.handleTapTextLink((f_2) source, (Function0) this.target, this.state, (H0_2) this.extra, item);
            }
        }
    }
}
