/*
 * Binds a long timestamp to one of two one-argument functions. Mode 0 checks a NostrArticle
 * against it via hasCreatedAt. Any other mode passes it with a z_2 argument to
 * VocaMediaController.seekControllerTo.
 */
package com.belbelio.app.domain.reader;

import N2.z_2;

import com.belbelio.app.playback.VocaMediaController;

import kotlin.jvm.functions.Function1;

public final class TimedLookupFunction implements Function1 {
    public final int mode;
    public final long timestamp;

    public TimedLookupFunction(int i, long j) {
        this.mode = i;
        this.timestamp = j;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        int mode = this.mode;
        // Both branches receive this captured value as their first argument, so one instance
        // always compares or seeks against a single fixed timestamp.
        long timestamp = this.timestamp;
        switch (mode) {
            case 0:
                result = NostrCodec.hasCreatedAt(timestamp, (NostrArticle) obj);
                break;
            default:
                result = VocaMediaController.seekControllerTo(timestamp, (z_2) obj);
                break;
        }
        return result;
    }
}
