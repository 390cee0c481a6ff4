/*
 * Defers one of five text-drawing calls, two image-link redraws and three settings text rows. Each
 * takes the captured String and int, plus the O.m_2 composer and Integer that invoke receives.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function2;

public final class StringFunction2 implements Function2 {
    public final int kind;
    public final String text;
    public final int intArg;

    /**
     * The kind is the last argument and intArg the middle one, so ("Title", 0, 2) calls
     * invokeSettingsHintText with "Title" and 0.
     */
    public StringFunction2(String str, int i, int i2) {
        this.kind = i2;
        this.text = str;
        this.intArg = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        O.m_2 composer = (O.m_2) obj;
        int intValue = ((Integer) obj2).intValue();
        switch (i) {
            case 0:
                return MarkdownRendererKt.redrawImageLink(this.text, this.intArg, composer, intValue);
            case 1:
                return MarkdownRendererKt.redrawImageLinkAgain(this.text, this.intArg, composer, intValue);
            case 2:
                return SettingsScreenKt.invokeSettingsHintText(this.text, this.intArg, composer, intValue);
            case 3:
                return SettingsScreenKt.invokeSettingsHintLabeled(this.text, this.intArg, composer, intValue);
            // Kind 4 and any other unmatched value show the status row.
            default:
                return SettingsScreenKt.invokeSettingsStatus(this.text, this.intArg, composer, intValue);
        }
    }
}
