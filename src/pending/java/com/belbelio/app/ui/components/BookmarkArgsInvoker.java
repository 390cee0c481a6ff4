/*
 * Passes its three arguments to noOpSave as a Bookmark and two strings; other types fail with
 * ClassCastException.
 */
package com.belbelio.app.ui.components;

import com.belbelio.app.domain.model.Bookmark;

import lambda.ComposableLambda3;

public final class BookmarkArgsInvoker implements ComposableLambda3 {
    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        return BookmarkComponentsKt.noOpSave((Bookmark) obj, (String) obj2, (String) obj3);
    }
}
