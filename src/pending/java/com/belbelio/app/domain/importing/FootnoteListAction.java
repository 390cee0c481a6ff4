/*
 * Adapts one of three footnote helpers to a one-argument Kotlin function. Each invoke passes the
 * stored list and the argument, cast to e_2, to the helper the mode picks, and returns that
 * helper's result unchanged.
 */
package com.belbelio.app.domain.importing;

import java.util.ArrayList;

import kotlin.jvm.functions.Function1;

import n5.e_2;

// Footnote transform over a list of collected items; the mode picks the transform.
public final class FootnoteListAction implements Function1 {
    public final int mode;
    public final ArrayList items;

    public FootnoteListAction(ArrayList arrayList, int i) {
        this.mode = i;
        this.items = arrayList;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = FootnotesKt.replaceMarkdownDefinition(this.items, (e_2) obj);
                break;
            case 1:
                result = MarkdownFootnotesKt.maskInlineCodeSpan(this.items, (e_2) obj);
                break;
            // Any mode other than 0 or 1, such as 2 or -1, lands here.
            default:
                result = MarkdownFootnotesKt.restoreInlineCodeSpan(this.items, (e_2) obj);
                break;
        }
        return result;
    }
}
