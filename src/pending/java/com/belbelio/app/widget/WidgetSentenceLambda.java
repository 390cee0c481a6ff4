/*
 * Takes an Integer and a BlockSpanRange and passes them, with the sentence index fixed at
 * construction, to mergeShownRow, returning its result.
 */
package com.belbelio.app.widget;

import kotlin.jvm.functions.Function2;

import spans.BlockSpanRange;

public final class WidgetSentenceLambda implements Function2 {
    public final int sentenceIndex;

    public WidgetSentenceLambda(int i) {
        this.sentenceIndex = i;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Integer value = (Integer) obj;
        return VocaWidgetSentenceService.Companion.mergeShownRow(this.sentenceIndex, value, (BlockSpanRange) obj2);
    }
}
