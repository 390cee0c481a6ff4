/*
 * Wraps two markdown footnote steps as one-argument Kotlin functions that share a stored source
 * object and a FootnoteHandling.
 */
package com.belbelio.app.domain.importing;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class MarkdownFootnoteAction implements Function1 {
    public final int mode;
    public final FootnoteHandling handling;
    /**
     * Its type depends on mode: mode 0 casts it to MarkdownFootnoteScan and every other mode to a
     * List. A mismatched pairing fails with ClassCastException only when invoke runs.
     */
    public final Object source;

    public MarkdownFootnoteAction(Object obj, FootnoteHandling footnoteHandling, int i) {
        this.mode = i;
        this.source = obj;
        this.handling = footnoteHandling;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                // The argument here is a MarkdownRegion; in the other branch it is a String.
                result = MarkdownFootnotesKt.projectRegion((MarkdownFootnoteScan) this.source, this.handling, (MarkdownRegion) obj);
                break;
            default:
                result = MarkdownFootnotesKt.rewriteMarkersOutsideCodeText((List) this.source, this.handling, (String) obj);
                break;
        }
        return result;
    }
}
