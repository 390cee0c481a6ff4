/*
 * Supplies 21 no-argument callbacks that need no captured values. A single int chooses the target:
 * placeholder actions for the main screen, markdown renderer, playback controls and reader
 * renderer, the selection layout lookup, or the pronunciation tools' state initialisers. Because
 * nothing is stored, two instances with the same mode behave the same.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class SwitchedFunction0F implements Function0 {
    /**
     * Valid values are 0 through 20; any value above 19 or below 0 reaches newNullStringState.
     */
    public final int mode;

    public SwitchedFunction0F(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Nothing is cached, so each call runs its target again. For modes 16 to 20 the returned
        // object comes from a fresh call every time.
        switch (this.mode) {
            case 0:
                return MainScreenKt.noopMainScreenAction();
            case 1:
                return MainScreenKt.MainScreen$lambda$64$lambda$63();
            case 2:
                return MainScreenKt.MainScreen$lambda$17$lambda$16();
            case 3:
                return MainScreenKt.MainScreen$lambda$20$lambda$19();
            case 4:
                return MainScreenKt.MainScreen$lambda$11$lambda$10();
            case 5:
                return MarkdownRendererKt.noopTapTextCallback();
            case 6:
                return MarkdownRendererKt.noopTapTextAction();
            case 7:
                return MarkdownRendererKt.noopTableBlockAction();
            case 8:
                return MarkdownRendererKt.noopTableBlockCallback();
            case 9:
                return MarkdownRendererKt.noopDocumentViewCallback();
            case 10:
                return MarkdownRendererKt.noopInlineTextCallback();
            case 11:
                return MarkdownRendererKt.noopInlineTextAction();
            case 12:
                return PlaybackControlsKt.doNothing();
            case 13:
                return PlaybackControlsKt.noOpAction();
            case 14:
                return ReaderRenderersKt.noopRendererAction();
            case 15:
                // Mode 15 returns the result of getLocalSelectionLayouts instead of running an
                // action.
                return ReaderSelectionBookmarksKt.getLocalSelectionLayouts();
            case 16:
                return ReaderToolsScreensKt.newUrlTextState();
            case 17:
                return ReaderToolsScreensKt.newInputTextState();
            case 18:
                return ReaderToolsScreensKt.newFilterTextState();
            case 19:
                return ReaderToolsScreensKt.newFlagState();
            default:
                return ReaderToolsScreensKt.newNullStringState();
        }
    }
}
