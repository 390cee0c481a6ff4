/*
 * Serves two unrelated one-argument functions from one class. Mode 0 renders a mention label from
 * a Map and an e_2 value. Any other mode converts a Float through the widget provider's dpToPixels
 * using a WidgetRowMeasurer.
 */
package com.belbelio.app.domain.reader;

import com.belbelio.app.widget.VocaWidgetProvider;
import com.belbelio.app.widget.WidgetRowMeasurer;

import java.util.Map;

import kotlin.jvm.functions.Function1;

import n5.e_2;

public final class MapOrWidthFunction implements Function1 {
    public final int mode;
    /**
     * Holds the Map in mode 0 and the WidgetRowMeasurer otherwise; the cast in invoke is the only
     * check.
     */
    public final Object context;

    public MapOrWidthFunction(int i, Object obj) {
        this.mode = i;
        this.context = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        int mode = this.mode;
        Object target = this.context;
        switch (mode) {
            case 0:
                result = NostrCodec.renderMentionLabel((Map) target, (e_2) obj);
                break;
            default:
                // The argument must be a boxed Float; it is unboxed before the call.
                result = VocaWidgetProvider.Companion.dpToPixels((WidgetRowMeasurer) target, ((Float) obj).floatValue());
                break;
        }
        return result;
    }
}
