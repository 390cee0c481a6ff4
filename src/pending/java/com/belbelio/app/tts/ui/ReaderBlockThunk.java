/*
 * Captures one b0_2 and, when invoked, passes it to one of three selection-epoch helpers chosen by
 * kind. Kind 0 uses the dense document view, kind 1 the full text display area, and any other
 * value the markdown renderer.
 */
package com.belbelio.app.tts.ui;

import O.b0_2;

import kotlin.jvm.functions.Function0;

// Shared lambda wrapper; kind selects which body runs.
public final class ReaderBlockThunk implements Function0 {
    public final int kind;
    public final b0_2 block;

    public ReaderBlockThunk(b0_2 block, int kind) {
        this.kind = kind;
        this.block = block;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        b0_2 block = this.block;
        switch (kind) {
            case 0:
                return ReaderRenderersKt$DenseDocumentView$7$1$1$3$2.incrementSelectionEpoch(block);
            case 1:
                return ReaderRenderersKt$FullTextDisplayArea$7$5$1.bumpSelectionEpoch(block);
            default:
                return MarkdownRendererKt.incrementSelectionEpoch(block);
        }
    }
}
