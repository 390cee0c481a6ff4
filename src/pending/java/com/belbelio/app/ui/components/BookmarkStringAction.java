/*
 * Applies a text edit to a bookmark state holder: index 0 updates the title, 1 the text, and any
 * other index sets the search query.
 */
package com.belbelio.app.ui.components;

import kotlin.jvm.functions.Function1;

import runtime.DocumentSource;

public final class BookmarkStringAction implements Function1 {

    public final int index;
    public final DocumentSource state;

    public BookmarkStringAction(DocumentSource state, int i) {
        this.index = i;
        this.state = state;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is cast to String first, so a non-string value fails before any update.
        String p = (String) obj;
        switch (this.index) {
        case 0:
            return BookmarkComponentsKt$BookmarkList$3$4.updateTitle(this.state, p);
        case 1:
            return BookmarkComponentsKt$BookmarkList$3$4.updateText(this.state, p);
        default:
            return BookmarkComponentsKt.setQuery(this.state, p);
        }
    }
}
