/*
 * Turns PlainTextNormalizer.normalizeLine into a one-argument function over lines. The
 * preserveCase flag is fixed at construction, so every line gets the same setting.
 */
package com.belbelio.app.domain.importing;

import kotlin.jvm.functions.Function1;

public final class PlainTextNormalizeAction implements Function1 {
    public final boolean preserveCase;

    public PlainTextNormalizeAction(boolean z) {
        this.preserveCase = z;
    }

    @Override
    public final Object invoke(Object obj) {
        return PlainTextNormalizer.normalizeLine((String) obj, this.preserveCase);
    }
}
