/*
 * Binds a MainViewModel to one of five no-argument actions chosen by kind: three PDF-loading
 * cancel or dismiss calls, one bookmark save and one source-edit cancel.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function0;

public final class MainViewModelFunction0 implements Function0 {
    public final int kind;
    public final MainViewModel viewModel;

    public MainViewModelFunction0(MainViewModel mainViewModel, int i) {
        this.kind = i;
        this.viewModel = mainViewModel;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        MainViewModel mainViewModel = this.viewModel;
        switch (i) {
            case 0:
                return MainScreenKt$MainScreen$21$1$1$25.cancelPdfLoading$lambda$30(mainViewModel);
            case 1:
                return MainScreenKt$MainScreen$21$1$1$25.cancelPdfLoadingProgress$lambda$30(mainViewModel);
            case 2:
                return MainScreenKt$MainScreen$21$1$1$25.dismissPdfLoadingProgress$lambda$30(mainViewModel);
            case 3:
                return SettingsScreenKt$BookmarksScreen$3.saveBookmark(mainViewModel);
            // Kind 4 and any value outside 0 to 3 reach cancelSourceEditAction, so kind 7 also
            // cancels the source edit.
            default:
                return MainScreenKt.cancelSourceEditAction(mainViewModel);
        }
    }
}
