/*
 * Adapts one of two functions to a single-argument callback by holding four values and adding the
 * call's argument as the last one. The constructor chosen fixes the target: with the int index
 * first, invoke calls MarkdownRendererKt.handleTapSentence with a ReaderItem; with the list first,
 * it calls buildTocList with a LazyItemScope2.
 */
package com.belbelio.app.tts.ui;

import g0.ReaderItem;

import java.util.List;

import kotlin.jvm.functions.Function1;

import y.LazyItemScope2;

public final class ArgumentBoundFunction1 implements Function1 {
    /**
     * Set only by the constructors: 1 for the index-first form and 0 for the list-first form.
     */
    public final int mode;
    public final int index;
    public final List visibleParagraphs;
    public final Function1 transform;
    public final O.DocumentSource state;

    public ArgumentBoundFunction1(int index, List visibleParagraphs, Function1 transform, O.DocumentSource state) {
        this.mode = 1;
        this.index = index;
        this.visibleParagraphs = visibleParagraphs;
        this.transform = transform;
        this.state = state;
    }

    public ArgumentBoundFunction1(List visibleParagraphs, int index, Function1 transform, O.DocumentSource state) {
        this.mode = 0;
        this.visibleParagraphs = visibleParagraphs;
        this.index = index;
        this.transform = transform;
        this.state = state;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object value) {
        // A value of the wrong type for the chosen mode fails at the cast with ClassCastException,
        // not at construction.
        switch (this.mode) {
            case 0:
                return PlaybackControlsKt$UnifiedPlaybackControls$12.buildTocList(this.visibleParagraphs, this.index, this.transform, this.state, (LazyItemScope2) value);
            default:
                return MarkdownRendererKt.handleTapSentence(this.index, this.visibleParagraphs, this.transform, this.state, (ReaderItem) value);
        }
    }
}
