/*
 * Exposes two service-side string steps as one-argument functions that carry a receiver object.
 * Mode 0 turns an e_2 value into number words with a List; other modes run
 * VocaPlaybackService.processText on a String.
 */
package com.belbelio.app.service;

import java.util.List;

import kotlin.jvm.functions.Function1;

import n5.e_2;

public final class ServiceStringFunction implements Function1 {
    public final int mode;
    /**
     * A List in mode 0 and the VocaPlaybackService otherwise. Its type is checked only by the cast
     * when invoke runs.
     */
    public final Object receiver;

    public ServiceStringFunction(int i, Object obj) {
        this.mode = i;
        this.receiver = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        Object result;
        switch (this.mode) {
            case 0:
                result = SpokenForms.bareNumberWords((List) this.receiver, (e_2) obj);
                break;
            default:
                result = VocaPlaybackService.processText((VocaPlaybackService) this.receiver, (String) obj);
                break;
        }
        return result;
    }
}
