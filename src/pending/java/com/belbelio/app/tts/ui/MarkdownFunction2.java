/*
 * Defers one of two content renderers until it is called with an O.m_2 composer and an Integer:
 * text content for kind 0 and list content for kind 1. Both renderers take the same fifteen
 * captured values in the same order: three colour sets, two Function1 callbacks, two Function0
 * actions, a modifier, a G0.J style and three ints. They differ only in what occupies the content
 * and blocks slots.
 */
package com.belbelio.app.tts.ui;

import G0.f_2;

import a0.p_2;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class MarkdownFunction2 implements Function2 {
    public final int kind;
    /**
     * Typed Object so it can hold the f_2 document for kind 0 and a List of items for kind 1.
     */
    public final Object content;
    public final int index;
    public final List blocks;
    public final k5.h_2 firstColors;
    public final k5.h_2 secondColors;
    public final k5.h_2 thirdColors;
    public final Function1 firstCallback;
    public final Function1 secondCallback;
    public final Function0 firstAction;
    public final Function0 secondAction;
    public final p_2 modifier;
    public final G0.J style;
    public final int firstFlag;
    public final int secondFlag;
    public final int thirdFlag;

    public MarkdownFunction2(f_2 document, int index, List blocks, k5.h_2 firstColors, k5.h_2 secondColors, k5.h_2 thirdColors, Function1 firstCallback, Function1 secondCallback, Function0 firstAction, Function0 secondAction, p_2 modifier, G0.J style, int firstFlag, int secondFlag, int thirdFlag) {
        this.kind = 0;
        this.content = document;
        this.index = index;
        this.blocks = blocks;
        this.firstColors = firstColors;
        this.secondColors = secondColors;
        this.thirdColors = thirdColors;
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.modifier = modifier;
        this.style = style;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
    }

    /**
     * Sets kind 1; the first List becomes blocks and the third becomes content, whereas the kind 0
     * constructor stores its first argument as content and its third as blocks.
     */
    public MarkdownFunction2(List blocks, int index, List items, k5.h_2 firstColors, k5.h_2 secondColors, k5.h_2 thirdColors, Function1 firstCallback, Function1 secondCallback, Function0 firstAction, Function0 secondAction, p_2 modifier, G0.J style, int firstFlag, int secondFlag, int thirdFlag) {
        this.kind = 1;
        this.blocks = blocks;
        this.index = index;
        this.content = items;
        this.firstColors = firstColors;
        this.secondColors = secondColors;
        this.thirdColors = thirdColors;
        this.firstCallback = firstCallback;
        this.secondCallback = secondCallback;
        this.firstAction = firstAction;
        this.secondAction = secondAction;
        this.modifier = modifier;
        this.style = style;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        // Unboxing the second argument throws NullPointerException on null, and casting the first
        // to O.m_2 throws ClassCastException for other types.
        switch (this.kind) {
            case 0:
                return MarkdownRendererKt.renderTextContent((f_2) this.content, this.index, this.blocks, this.firstColors, this.secondColors, this.thirdColors, this.firstCallback, this.secondCallback, this.firstAction, this.secondAction, this.modifier, this.style, this.firstFlag, this.secondFlag, this.thirdFlag, (O.m_2) obj, ((Integer) obj2).intValue());
            default:
                // Reached only for kind 1; content is read back as the item List and passed third,
                // the slot in which renderTextContent receives blocks.
                return MarkdownRendererKt.renderListContent(this.blocks, this.index, (List) this.content, this.firstColors, this.secondColors, this.thirdColors, this.firstCallback, this.secondCallback, this.firstAction, this.secondAction, this.modifier, this.style, this.firstFlag, this.secondFlag, this.thirdFlag, (O.m_2) obj, ((Integer) obj2).intValue());
        }
    }
}
