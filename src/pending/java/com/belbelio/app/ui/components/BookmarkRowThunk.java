/*
 * Bundles the three menu actions of a bookmark row into one class: index 0 opens, 1 edits and any
 * other value removes, each passing the row's click callback and state holder.
 */
package com.belbelio.app.ui.components;

import kotlin.jvm.functions.Function0;

import runtime.DocumentSource;

public final class BookmarkRowThunk implements Function0 {

    public final int index;
    public final Function0 onClick;
    public final DocumentSource state;

    public BookmarkRowThunk(Function0 onClick,
                               DocumentSource state, int i) {
        this.index = i;
        this.onClick = onClick;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
        case 0:
            return BookmarkComponentsKt$BookmarkRow$1$2$3.openAndDismiss(this.onClick, this.state);
        case 1:
            return BookmarkComponentsKt$BookmarkRow$1$2$3.editAndDismiss(this.onClick, this.state);
        // Because default covers every other value, an index such as 7 also removes.
        default:
            return BookmarkComponentsKt$BookmarkRow$1$2$3.removeAndDismiss(this.onClick, this.state);
        }
    }
}
