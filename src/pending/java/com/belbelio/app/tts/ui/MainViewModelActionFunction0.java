/*
 * Turns the previous-sentence and next-sentence handlers into no-argument actions that carry the
 * view model, a Context and one state holder. Kind 0 steps back and any other kind steps forward,
 * so kind 1 calls onNextSentenceClick with the same three captured values.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function0;

public final class MainViewModelActionFunction0 implements Function0 {
    public final int kind;
    public final MainViewModel viewModel;
    public final Context context;
    public final O.d0_2 stateHolder;

    public MainViewModelActionFunction0(MainViewModel mainViewModel, Context context, O.d0_2 stateHolder, int i) {
        this.kind = i;
        this.viewModel = mainViewModel;
        this.context = context;
        this.stateHolder = stateHolder;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Context context = this.context;
                return MainScreenKt$MainScreen$21.onPreviousSentenceClick(this.viewModel, context, this.stateHolder);
            default:
                Context context2 = this.context;
                return MainScreenKt$MainScreen$21.onNextSentenceClick(this.viewModel, context2, this.stateHolder);
        }
    }
}
