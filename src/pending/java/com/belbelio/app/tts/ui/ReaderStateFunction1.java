/*
 * Serves eleven one-argument callbacks through a single captured value whose type depends on kind.
 * Each branch casts the captured value and the argument to the pair of types its target expects. A
 * kind paired with a captured value of the wrong type therefore fails with ClassCastException when
 * invoked.
 */
package com.belbelio.app.tts.ui;

import O.b0_2;

import com.belbelio.app.data.reader.PronunciationRuleStore;
import com.belbelio.app.data.reader.SavedFeed;
import com.belbelio.app.data.reader.SavedFeedEntry;
import com.belbelio.app.playback.SessionPlaybackState;
import com.belbelio.app.tts.domain.repository.DocumentProcessingProgress;

import java.util.List;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import v0.r_2;

public final class ReaderStateFunction1 implements Function1 {
    public final int kind;
    /**
     * Its runtime type must match the kind: a Pair for kind 0, a DocumentProcessingProgress for
     * kind 1, a SavedFeed for kind 7, and so on.
     */
    public final Object capturedValue;

    public ReaderStateFunction1(int i, Object obj) {
        this.kind = i;
        this.capturedValue = obj;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return MainScreenKt$MainScreen$21$1$1$3$2$1.describePdfPage((Pair) this.capturedValue, (E0.w_2) obj);
            case 1:
                return MainScreenKt$MainScreen$21$1$1$3$2$1.describeProcessingProgress((DocumentProcessingProgress) this.capturedValue, (E0.w_2) obj);
            case 2:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.describeReadingProgress((Integer) this.capturedValue, (E0.w_2) obj);
            case 3:
                return PlaybackControlsKt$UnifiedPlaybackControls$9.describeSleepTimerSemantics((SessionPlaybackState) this.capturedValue, (E0.w_2) obj);
            case 4:
                return ReaderRenderersKt.updateGestureCoordinates((ReaderGestureCoordinates) this.capturedValue, (r_2) obj);
            case 5:
                // Here the Integer argument is passed first and the captured List second, the
                // reverse of the other branches.
                return ReaderRenderersKt$DenseDocumentView$7$1$1.mapToRange((Integer) obj, (List) this.capturedValue);
            case 6:
                return ReaderSelectionBookmarksKt.createToolbarDisposer$lambda$0((BookmarkTextToolbar) this.capturedValue, (O.I) obj);
            case 7:
                return ReaderToolsScreensKt$FeedInboxScreen$3.entryKey$lambda$2((SavedFeed) this.capturedValue, (SavedFeedEntry) obj);
            case 8:
                // The argument is unboxed from Float, so a null argument throws
                // NullPointerException before the captured callback is reached.
                return ColorCustomizerKt.onChannelSliderChanged$lambda$57((Function1) this.capturedValue, ((Float) obj).floatValue());
            case 9:
                return PlaybackControlsKt.updateAnchorTop((b0_2) this.capturedValue, (r_2) obj);
            // Kind 10 and any value outside 0 to 9 land here.
            default:
                return ReaderToolsScreensKt.createStoreDisposable((PronunciationRuleStore) this.capturedValue, (O.I) obj);
        }
    }
}
