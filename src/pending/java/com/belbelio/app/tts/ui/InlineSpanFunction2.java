/*
 * Wraps three inline-image redraw calls and one app theme call as a single two-argument function.
 * invoke casts the first argument to O.m_2 and unboxes the second as an Integer, then forwards
 * both, with the captured span and int, to the target picked by kind.
 */
package com.belbelio.app.tts.ui;

import com.belbelio.app.domain.importing.InlineSpan;
import com.belbelio.app.ui.designsystem.ThemeKt;

import kotlin.jvm.functions.Function2;

public final class InlineSpanFunction2 implements Function2 {
    public final int kind;
    public final Object span;
    public final int styleInt;

    /**
     * The first int becomes styleInt and the second selects the target, so (5, 1, span) calls
     * redrawImage with 5.
     */
    public InlineSpanFunction2(int i, int i2, Object obj) {
        this.kind = i2;
        this.span = obj;
        this.styleInt = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        O.m_2 composer = (O.m_2) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                return MarkdownRendererKt.redrawImageSpan((InlineSpan) this.span, this.styleInt, composer, intValue);
            case 1:
                return MarkdownRendererKt.redrawImage((InlineSpan) this.span, this.styleInt, composer, intValue);
            case 2:
                return MarkdownRendererKt.redrawImageAgain((InlineSpan) this.span, this.styleInt, composer, intValue);
            // For kind 3 or any unmatched value, the span field must hold a Function2 rather than
            // an InlineSpan.
            default:
                return ThemeKt.appTheme((Function2) this.span, this.styleInt, composer, intValue);
        }
    }
}
