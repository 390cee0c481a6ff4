/*
 * Supplies 30 stateless one-argument callbacks, chosen by one int, for placeholders, semantics
 * setters and value filters across the reader and playback screens. Each mode casts the incoming
 * value to its own type. A caller must pair a mode with the type it will pass, or the call fails
 * with ClassCastException.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.app.ui.MainAction;
import com.belbelio.app.domain.reader.PronunciationRule;
import com.belbelio.app.domain.reader.ReaderFollowOwnership;

import g0.ReaderItem;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class SwitchedFunction1C implements Function1 {
    /**
     * Valid modes are 0 through 29; every value not listed, 29 for example, goes to
     * ignoreBookmarkSelection.
     */
    public final int mode;

    /**
     * Instances hold only the mode, so a single instance can serve every caller that needs the
     * same target.
     */
    public SwitchedFunction1C(int mode) {
        this.mode = mode;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                return ComposableSingletons$BackgroundLoadingIndicatorKt$2.lambda$1052612562$lambda$0((String) value);
            case 1:
                return MainScreenKt$MainScreenPreviewDark$PreviewMainScreenWrapper$1.invoke$lambda$1$lambda$0((String) value);
            case 2:
                // Modes 2 and 4 through 11 expect an E0.PlaybackStatus; mode 3, in between,
                // expects an Integer instead.
                return MarkdownRendererKt$MarkdownDocumentView$15$1$1.invoke$lambda$2$lambda$0((E0.PlaybackStatus) value);
            case 3:
                return MarkdownRendererKt$MarkdownDocumentView$15$1$1.invoke$lambda$2$lambda$1((Integer) value);
            case 4:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$3$lambda$2((E0.PlaybackStatus) value);
            case 5:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$6$lambda$5((E0.PlaybackStatus) value);
            case 6:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$9$lambda$8((E0.PlaybackStatus) value);
            case 7:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$12$lambda$11((E0.PlaybackStatus) value);
            case 8:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$15$lambda$14((E0.PlaybackStatus) value);
            case 9:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$18$lambda$17((E0.PlaybackStatus) value);
            case 10:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$21$lambda$20((E0.PlaybackStatus) value);
            case 11:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.invoke$lambda$24$lambda$23((E0.PlaybackStatus) value);
            case 12:
                return ReaderToolsScreensKt$PronunciationRulesScreen$4.invoke$lambda$3$lambda$2((PronunciationRule) value);
            case 13:
                return MainScreenKt.logPreviewAction((MainAction) value);
            case 14:
                // Modes 14 and 20 both take a k5.SelectionEvent; modes 16 and the default take a
                // ReaderSelectionBookmark.
                return MarkdownRendererKt.ignoreTapSpokenSpan((k5.SelectionEvent) value);
            case 15:
                // The value is cast to the boxed Integer and not unboxed here, so a null passes
                // through to the target.
                return MarkdownRendererKt.acceptFollowIndex((Integer) value);
            case 16:
                return MarkdownRendererKt.ignoreSelectionBookmark((ReaderSelectionBookmark) value);
            case 17:
                return MarkdownRendererKt.ignoreFollowOwnership((ReaderFollowOwnership) value);
            case 18:
                return MarkdownRendererKt.ignoreTocList((List) value);
            case 19:
                return MarkdownRendererKt.describeDocumentSemantics((E0.PlaybackStatus) value);
            case 20:
                return MarkdownRendererKt.ignoreInlineSpokenSpan((k5.SelectionEvent) value);
            case 21:
                // Modes 21 and 22 need a Long, 23 and 24 an Integer and 26 a Float. Passing an
                // Integer where a Long is expected fails at the cast.
                return PlaybackControlsKt.ignoreLongValue((Long) value);
            case 22:
                return PlaybackControlsKt.ignoreLong((Long) value);
            case 23:
                return PlaybackControlsKt.ignoreInt((Integer) value);
            case 24:
                return PlaybackControlsKt.ignoreIntSecond((Integer) value);
            case 25:
                // Modes 19 and 25 both take an E0.PlaybackStatus, like the UnifiedPlaybackControls
                // handlers above.
                return PlaybackControlsKt.setReadingControlsSemantics((E0.PlaybackStatus) value);
            case 26:
                return PlaybackControlsKt.ignoreFloat((Float) value);
            case 27:
                return PreviewState.ignoreAction((MainAction) value);
            case 28:
                return ReaderRenderersKt.ignoreReaderItem((ReaderItem) value);
            default:
                return ReaderRenderersKt.ignoreBookmarkSelection((ReaderSelectionBookmark) value);
        }
    }
}
