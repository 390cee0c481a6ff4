/*
 * Packs four no-argument callbacks into one Function0. The kind captured at construction picks
 * which static helper runs, and the captured layout goes to that helper unchanged. The helper's
 * result is returned as is.
 */
package com.belbelio.app.tts.ui;

import O.X0_2;

import kotlin.jvm.functions.Function0;

// Shared lambda wrapper; kind selects which body runs.
public final class FullTextDisplayThunk implements Function0 {
    public final int kind;
    public final X0_2 layout;

    public FullTextDisplayThunk(X0_2 layout, int kind) {
        this.kind = kind;
        this.layout = layout;
    }

    @Override
    public final Object invoke() {
        // Kinds 0, 1 and 2 pick the text layout, sentence range and word range helpers. Any other
        // value, negative ones included, falls through to the search-range helper.
        int kind = this.kind;
        X0_2 layout = this.layout;
        switch (kind) {
            case 0:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.getTextLayoutResult(layout);
            case 1:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.getLatestSentenceRange(layout);
            case 2:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.getLatestWordRange(layout);
            default:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.getLatestSearchRange(layout);
        }
    }
}
