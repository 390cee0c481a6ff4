/*
 * One zero-argument action class stands in for six bookmark-list actions, chosen by the index
 * given at construction and each applied to the same state holder.
 */
package com.belbelio.app.ui.components;

import kotlin.jvm.functions.Function0;

import runtime.DocumentSource;

public final class BookmarkActionThunk implements Function0 {

    public final int index;
    public final DocumentSource state;

    public BookmarkActionThunk(DocumentSource state, int i) {
        this.index = i;
        this.state = state;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
        case 0:
            return BookmarkComponentsKt$BookmarkList$3$3.dismissEditDialog(this.state);
        case 1:
            return BookmarkComponentsKt$BookmarkList$4$3.dismissDeleteDialog(this.state);
        case 2:
            return BookmarkComponentsKt.closeMenu(this.state);
        case 3:
            return BookmarkComponentsKt.clearEditing(this.state);
        case 4:
            return BookmarkComponentsKt.clearDeleting(this.state);
        // Any index outside 0 to 4, negative ones included, opens the menu.
        default:
            return BookmarkComponentsKt.openMenu(this.state);
        }
    }
}
