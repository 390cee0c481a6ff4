/*
 * Captures the bookmark list, the select callback and three state holders, and when called with an
 * item scope hands everything, scope last, to populateBookmarkList and returns its result.
 */
package com.belbelio.app.ui.components;

import java.util.List;

import kotlin.jvm.functions.Function1;

import lazy.LazyItemScope2;

import runtime.DocumentSource;

public final class BookmarkListLambda implements Function1 {

    public final List bookmarks;
    public final Function1 onSelect;
    public final DocumentSource query;
    public final DocumentSource editingState;
    public final DocumentSource listState;

    public BookmarkListLambda(List bookmarks,
                                  Function1 onSelect,
                                  DocumentSource query,
                                  DocumentSource editingState,
                                  DocumentSource listState) {
        this.bookmarks = bookmarks;
        this.onSelect = onSelect;
        this.query = query;
        this.editingState = editingState;
        this.listState = listState;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a LazyItemScope2 or the cast throws; the captured values are the
        // ones given at construction, not read again.
        return BookmarkComponentsKt.populateBookmarkList(
                this.bookmarks, this.onSelect,
                this.query, this.editingState, this.listState,
                (LazyItemScope2) obj);
    }
}
