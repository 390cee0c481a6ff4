/*
 * Binds a source String to one of two match rewrites so it can serve as a one-argument function.
 * Mode 0 calls SourceMappedText.keepReplacement and any other mode calls
 * SpokenForms.dayMonthWords, each given the text and the e_2 argument.
 */
package com.belbelio.app.service;

import kotlin.jvm.functions.Function1;

import n5.e_2;

public final class SpokenTextFunction implements Function1 {
    public final int mode;
    public final String text;

    public SpokenTextFunction(String str, int i) {
        this.mode = i;
        this.text = str;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = SourceMappedText.keepReplacement(this.text, (e_2) obj);
                break;
            default:
                result = SpokenForms.dayMonthWords(this.text, (e_2) obj);
                break;
        }
        return result;
    }
}
