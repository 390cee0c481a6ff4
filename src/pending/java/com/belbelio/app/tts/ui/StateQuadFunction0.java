/*
 * Binds the same four state holders to one of three search actions: closing the search, or moving
 * to the previous or next match. Each branch forwards the holders in constructor order O, P, Q, R,
 * so swapping arguments at construction changes which parameter each holder fills.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class StateQuadFunction0 implements Function0 {
    public final int kind;
    public final O.d0_2 stateHolderO;
    public final O.d0_2 stateHolderP;
    public final O.d0_2 stateHolderQ;
    public final O.d0_2 stateHolderR;

    public StateQuadFunction0(O.d0_2 stateHolderO, O.d0_2 stateHolderP, O.d0_2 stateHolderQ, O.d0_2 stateHolderR, int i) {
        this.kind = i;
        this.stateHolderO = stateHolderO;
        this.stateHolderP = stateHolderP;
        this.stateHolderQ = stateHolderQ;
        this.stateHolderR = stateHolderR;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainScreenKt$MainScreen$21$1$3.closeSearch(this.stateHolderO, this.stateHolderP, this.stateHolderQ, this.stateHolderR);
            case 1:
                return MainScreenKt$MainScreen$21$1$3.selectPreviousMatch(this.stateHolderO, this.stateHolderP, this.stateHolderQ, this.stateHolderR);
            default:
                return MainScreenKt$MainScreen$21$1$3.selectNextMatch(this.stateHolderO, this.stateHolderP, this.stateHolderQ, this.stateHolderR);
        }
    }
}
