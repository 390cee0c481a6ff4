/*
 * Provides six one-argument callbacks for text-selection bookmarks, selection layout input and the
 * bookmark list. Each instance stores a receiver and an argument as Object and adds the call's
 * value last. The value's type depends on the mode: a String in modes 0, 1 and 5, an O.EffectScope
 * in 2, a GestureOffset in 3 and a Bookmark in 4.
 */
package com.belbelio.app.tts.ui;

import O.DocumentProcessorTestState;

import com.belbelio.app.app.ui.MainViewModel;
import com.belbelio.app.domain.model.Bookmark;

import java.util.Set;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import v0.GestureOffset;

public final class SwitchedFunction1B implements Function1 {
    public final int mode;
    public final Object receiver;
    public final Object argument;

    /**
     * The mode comes between the two stored values.
     */
    public SwitchedFunction1B(Object receiver, int mode, Object argument) {
        this.mode = mode;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        switch (this.mode) {
            case 0:
                return BookmarkTextToolbar.bookmarkSelection$lambda$0((BookmarkTextToolbar) this.receiver, (g0.SelectionBounds) this.argument, (String) value);
            case 1:
                return MainScreenKt$MainScreen$21$1$3.invoke$lambda$6$lambda$5$lambda$3$lambda$2((O.DocumentSource) this.receiver, (O.DocumentSource) this.argument, (String) value);
            case 2:
                // Mode 2 passes a Set as the receiver and a SelectionLayout as the argument, so
                // here the layout is the second value and not the first.
                return ReaderSelectionBookmarksKt$selectionBookmarkLayout$1.modifier$lambda$3((Set) this.receiver, (SelectionLayout) this.argument, (O.EffectScope) value);
            case 3:
                return ReaderSelectionBookmarksKt$selectionBookmarkLayout$1.pointerInput$lambda$4((SelectionLayout) this.receiver, (Function0) this.argument, (GestureOffset) value);
            case 4:
                return SettingsScreenKt$BookmarksScreen$4.BookmarksList$lambda$2$lambda$1((MainViewModel) this.receiver, (Function0) this.argument, (Bookmark) value);
            default:
                // Any mode outside 0 to 4 ends here, and then the receiver must be a
                // DocumentProcessorTestState and the argument a MainViewModel.
                return SettingsScreenKt$BookmarksScreen$4.BookmarksList$lambda$6((DocumentProcessorTestState) this.receiver, (MainViewModel) this.argument, (String) value);
        }
    }
}
