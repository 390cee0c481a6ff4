/*
 * Wraps thirty single-holder handlers as no-argument functions chosen by kind, passing the
 * captured holder unchanged in every branch. Kinds 0 to 13 reach open, close and dismiss handlers
 * for search, the loading indicator, menus, tables of contents, and the jump and timer dialogs.
 * Kinds 14 to 19 and 26 onward call the $delegate methods of the document and markdown views. The
 * rest cover scrollbar dragging, cancelling a feed refresh, the clear-cache prompts and the color
 * customizer toggle.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class StateActionFunction0 implements Function0 {
    public final int kind;
    public final O.d0_2 stateHolder;

    /**
     * The holder comes first and the kind second, so (holder, 3) gives closeMenu(holder).
     */
    public StateActionFunction0(O.d0_2 stateHolder, int i) {
        this.kind = i;
        this.stateHolder = stateHolder;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        O.d0_2 stateHolder = this.stateHolder;
        switch (i) {
            case 0:
                return MainScreenKt$MainScreen$21.openSearch(stateHolder);
            case 1:
                return MainScreenKt$MainScreen$21$1$1$25.expandLoadingIndicator(stateHolder);
            case 2:
                return MainScreenKt$MainScreen$21$1$1$25.collapseLoadingIndicator(stateHolder);
            case 3:
                return PlaybackControlsKt$BottomBarMenuButton$2$5.closeMenu(stateHolder);
            case 4:
                return PlaybackControlsKt$UnifiedPlaybackControls$11.closePdfToc(stateHolder);
            case 5:
                return PlaybackControlsKt$UnifiedPlaybackControls$14.closeMarkdownToc(stateHolder);
            case 6:
                return PlaybackControlsKt$UnifiedPlaybackControls$18.onPdfJumpDismiss(stateHolder);
            case 7:
                return PlaybackControlsKt$UnifiedPlaybackControls$22.onCustomTimerDismiss(stateHolder);
            case 8:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.openPdfActionsMenu(stateHolder);
            case 9:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.closePdfActionsMenu(stateHolder);
            case 10:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.openPdfToc(stateHolder);
            case 11:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.openMarkdownToc(stateHolder);
            case 12:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.openTimerMenu(stateHolder);
            case 13:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.closeTimerMenu(stateHolder);
            // Kinds 14 to 19 forward to methods named after delegated values of the dense document
            // and full text views.
            case 14:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.chunkLayout$delegate(stateHolder);
            case 15:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.latestChunkLayout$delegate(stateHolder);
            case 16:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.localSentenceRange$delegate(stateHolder);
            case 17:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.localWordRange$delegate(stateHolder);
            case 18:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.localSearchRange$delegate(stateHolder);
            case 19:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.textLayoutResult$delegate(stateHolder);
            case 20:
                // Kinds 20 and 21 both end scrollbar dragging, through two separate methods.
                return ReaderScrollbarKt$ReaderScrollbar$4$1.releaseDragging(stateHolder);
            case 21:
                return ReaderScrollbarKt$ReaderScrollbar$4$1.endDragging(stateHolder);
            case 22:
                return ReaderToolsScreensKt$FeedInboxScreen$3.cancelRefresh(stateHolder);
            case 23:
                return SettingsScreenKt$SettingsScreen$3$1$6$1.onConfirmClearCacheRequested(stateHolder);
            case 24:
                return SettingsScreenKt$SettingsScreen$6.onClearCacheDismissed(stateHolder);
            case 25:
                return ColorCustomizerKt.toggleExpanded(stateHolder);
            case 26:
                return MarkdownRendererKt.tapTextLayout$delegate(stateHolder);
            case 27:
                return MarkdownRendererKt.latestTapTextLayout$delegate(stateHolder);
            case 28:
                return MarkdownRendererKt.latestSentenceRange$delegate(stateHolder);
            // Kind 29 and every value above 28 or below 0 reach latestWordRange$delegate.
            default:
                return MarkdownRendererKt.latestWordRange$delegate(stateHolder);
        }
    }
}
