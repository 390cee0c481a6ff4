/*
 * Serves four unrelated one-argument callbacks with a single class that holds three untyped values
 * plus a mode. invoke casts the stored values back to the types the chosen target needs, then
 * appends its argument: a LazyItemScope2 for the table-of-contents items, a Float for a scrollbar
 * drag or seek drag, or a FootnoteHandling for the settings change. Because the fields are Object,
 * a value of the wrong type passes the constructor and fails only when invoke runs.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.app.ui.MainViewModel;
import com.belbelio.app.domain.importing.FootnoteHandling;
import com.belbelio.app.domain.reader.ReaderFollowOwnership;
import com.belbelio.app.tts.data.prefs.UserPreferences;

import java.util.List;

import kotlin.jvm.functions.Function1;

import t.ScrollbarState;

import y.LazyItemScope2;

public final class MultiCaseFunction1 implements Function1 {
    public final int mode;
    /**
     * Holds an O.DocumentSource in modes 0, 2 and 3 and a ScrollbarState in mode 1.
     */
    public final Object state;
    public final Object target;
    public final Object handler;

    /**
     * Always produces mode 3, which reaches the default branch. Each parameter is stored in the
     * field of the same name.
     */
    public MultiCaseFunction1(O.DocumentSource state, O.DocumentSource target, O.DocumentSource handler) {
        this.mode = 3;
        this.state = state;
        this.target = target;
        this.handler = handler;
    }

    /**
     * Lets the caller pick the mode; a value of 3 or above, or a negative one, falls to
     * onSeekDragStarted.
     */
    public MultiCaseFunction1(Object target, Object handler, O.DocumentSource state, int mode) {
        this.mode = mode;
        this.target = target;
        this.handler = handler;
        this.state = state;
    }

    /**
     * Always produces mode 1, the scrollbar drag with a ReaderFollowOwnership target.
     */
    public MultiCaseFunction1(Function1 handler, ReaderFollowOwnership target, ScrollbarState state) {
        this.mode = 1;
        this.handler = handler;
        this.target = target;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                return PlaybackControlsKt$UnifiedPlaybackControls$15.buildTocItems((List) this.target, (Function1) this.handler, (O.DocumentSource) this.state, (LazyItemScope2) value);
            case 1:
                return ReaderRenderersKt$FullTextDisplayArea$7.dragScrollbarToFraction((Function1) this.handler, (ReaderFollowOwnership) this.target, (ScrollbarState) this.state, (Float) value);
            case 2:
                // The settings case passes target as UserPreferences and handler as MainViewModel,
                // so the field names don't reflect their contents here.
                return SettingsScreenKt$SettingsScreen$3$1$2$1.onFootnoteHandlingChanged((UserPreferences) this.target, (MainViewModel) this.handler, (O.DocumentSource) this.state, (FootnoteHandling) value);
            default:
                // Passes the fields in the order state, target, handler, the same order the mode-3
                // constructor takes them.
                return PlaybackControlsKt.onSeekDragStarted((O.DocumentSource) this.state, (O.DocumentSource) this.target, (O.DocumentSource) this.handler, (Float) value);
        }
    }
}
