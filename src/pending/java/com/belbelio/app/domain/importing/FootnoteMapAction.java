/*
 * Binds a LinkedHashMap to one of two footnote helpers so the pair can be passed as a one-argument
 * Kotlin function. Each invoke hands the same map and the e_2 argument to the chosen helper.
 */
package com.belbelio.app.domain.importing;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function1;

import n5.e_2;

// Footnote transform backed by a map of footnote texts; the mode picks the transform.
public final class FootnoteMapAction implements Function1 {
    public final int mode;
    public final LinkedHashMap map;

    public FootnoteMapAction(LinkedHashMap linkedHashMap, int i) {
        this.mode = i;
        this.map = linkedHashMap;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = FootnotesKt.replaceWithFootnoteText(this.map, (e_2) obj);
                break;
            // Every mode except 0 falls through to marker replacement, so 1, 7 and -1 behave
            // alike.
            default:
                result = MarkdownFootnotesKt.replaceFootnoteMarker(this.map, (e_2) obj);
                break;
        }
        return result;
    }
}
