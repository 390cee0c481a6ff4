/*
 * Turns four captured values into a callback on an Integer index that always forwards to
 * findCellWordPair$lambda$0.
 */
package com.belbelio.app.tts.ui;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class MarkdownBlockFunction1 implements Function1 {
    public final List items;
    public final int firstInt;
    public final int secondInt;
    public final k5.h_2 colors;

    /**
     * The arguments arrive in a different order from the call: colors comes first here but is
     * passed last among the captured values, just before the unboxed index.
     */
    public MarkdownBlockFunction1(k5.h_2 colors, int firstInt, int secondInt, List items) {
        this.items = items;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.colors = colors;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        int intValue = ((Integer) obj).intValue();
        List items = this.items;
        k5.h_2 colors = this.colors;
        return MarkdownRendererKt.findCellWordPair$lambda$0(items, this.firstInt, this.secondInt, colors, intValue);
    }
}
