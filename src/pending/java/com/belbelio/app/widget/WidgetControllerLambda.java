/*
 * Runs one of three queue actions against a media controller, picked by index: 0 selects a queue
 * item, 1 removes one, any other index selects from an intent, and each receives the captured
 * widget text. The argument is cast to VocaMediaController.
 */
package com.belbelio.app.widget;

import com.belbelio.app.playback.VocaMediaController;

import kotlin.jvm.functions.Function1;

public final class WidgetControllerLambda implements Function1 {
    public final int index;
    public final String widgetText;

    public WidgetControllerLambda(String str, int i) {
        this.index = i;
        this.widgetText = str;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.index) {
            case 0:
                return VocaWidgetProvider.selectQueueItem(this.widgetText, (VocaMediaController) obj);
            case 1:
                return VocaWidgetProvider.removeQueueItem(this.widgetText, (VocaMediaController) obj);
            default:
                return VocaWidgetProvider.selectQueueItemFromIntent(this.widgetText, (VocaMediaController) obj);
        }
    }
}
