/*
 * Binds a receiver and an argument, both stored as Object, into no-argument callbacks for seven
 * targets. The targets include cancelling a background load, laying out selections, making
 * settings choices, downloading an image and opening an image link. invoke casts both values to
 * the types the selected target declares, so an instance built with the wrong types only fails
 * when it is called.
 */
package com.belbelio.app.tts.ui;

import android.content.Context;

import com.belbelio.app.app.ui.MainViewModel;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import x.SettingsSectionScope;

import y0.MarkdownContext;

public final class SwitchedFunction0B implements Function0 {
    public final int mode;
    public final Object receiver;
    public final Object argument;

    /**
     * The mode sits between the two values here, unlike most of the neighbouring callback classes,
     * which take it last.
     */
    public SwitchedFunction0B(Object receiver, int mode, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                return BackgroundLoadingIndicatorKt$BackgroundLoadingIndicator$1.cancelLoading((Function1) this.receiver, (String) this.argument);
            case 1:
                // The receiver must be a SelectionLayout and the argument a Function0 in this
                // mode.
                return ReaderSelectionBookmarksKt$selectionBookmarkLayout$1.updateLayout$lambda$2((SelectionLayout) this.receiver, (Function0) this.argument);
            case 2:
                // Here the argument is passed on as a plain Object, with no cast, so any value is
                // accepted.
                return SettingsScreenKt$SettingsChoice$1$2.invoke$lambda$1$lambda$0((Function1) this.receiver, this.argument);
            case 3:
                return SettingsScreenKt$SettingsScreen$3$1$3$1.invoke$lambda$0((SettingsSectionScope) this.receiver, (Context) this.argument);
            case 4:
                return SettingsScreenKt$SettingsScreen$5.invoke$lambda$0((MainViewModel) this.receiver, (O.DocumentSource) this.argument);
            case 5:
                return MarkdownRendererKt.downloadImage$lambda$8((Context) this.receiver, (String) this.argument);
            // Modes 6 and above, or negative ones, open the link with a MarkdownContext receiver.
            default:
                return MarkdownRendererKt.openImageLinkUri((MarkdownContext) this.receiver, (String) this.argument);
        }
    }
}
