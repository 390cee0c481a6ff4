/*
 * Turns one callback argument into a call to one of three static helpers chosen by kind. Two of
 * the helpers take an Integer and main screen state holders; the third takes a Float and scrolls
 * the reader. The five captured objects are untyped, so each branch casts them to what its helper
 * needs. What a given field holds therefore depends on the kind.
 */
package com.belbelio.app.tts.ui;

import O.b0_2;
import O.d0_2;

import com.belbelio.app.app.ui.MainViewModel;
import com.belbelio.app.domain.reader.ReaderFollowOwnership;

import java.util.List;

import kotlin.jvm.functions.Function1;

import y.y_2;
import u5.e_2;

// Shared lambda wrapper; kind selects which body runs and how the captured values are cast.
public final class MainScreenStateFunction1 implements Function1 {
    public final int kind;
    public final Object callback;
    public final Object owner;
    public final Object items;
    public final Object stateA;
    public final Object stateB;

    public MainScreenStateFunction1(Object callback, Object owner, Object items, Object stateA, Object stateB, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.owner = owner;
        this.items = items;
        this.stateA = stateA;
        this.stateB = stateB;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (kind) {
            case 0: {
                // Kinds 0 and 1 cast owner, items and both states the same way. They differ only
                // in whether callback is a Function1 or a MainViewModel.
                int intValue = (Integer) arg;
                d0_2 stateA = (d0_2) this.stateA;
                d0_2 stateB = (d0_2) this.stateB;
                return MainScreenKt$MainScreen$21.updateReaderFollowOwnership((Function1) callback, (b0_2) this.owner, (d0_2) this.items, stateA, stateB, intValue);
            }
            case 1: {
                int intValue = (Integer) arg;
                d0_2 stateA = (d0_2) this.stateA;
                d0_2 stateB = (d0_2) this.stateB;
                return MainScreenKt$MainScreen$21.seekToSentenceAction((MainViewModel) callback, (b0_2) this.owner, (d0_2) this.items, stateA, stateB, intValue);
            }
            default: {
                // Any kind other than 0 or 1 expects a Float argument and a List in items. Here
                // owner must be a ReaderFollowOwnership, not a b0_2.
                float floatValue = (Float) arg;
                List items = (List) this.items;
                y_2 layout = (y_2) this.stateA;
                e_2 selection = (e_2) this.stateB;
                return ReaderRenderersKt.scrollToFraction((Function1) callback, (ReaderFollowOwnership) this.owner, items, layout, selection, floatValue);
            }
        }
    }
}
