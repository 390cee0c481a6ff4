/*
 * Defers one of two progress calculations over a pair of ints, with the calculation picked by
 * kind.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function0;

public final class IntPairFunction0 implements Function0 {
    public final int kind;
    public final int firstInt;
    public final int secondInt;

    /**
     * The kind comes last: (3, 10, 0) calls progressFraction(3, 10), while (3, 10, 1) calls
     * progressRatio(3, 10).
     */
    public IntPairFunction0(int i, int i2, int i3) {
        this.kind = i3;
        this.firstInt = i;
        this.secondInt = i2;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return MainScreenKt$MainScreen$21$1$1$25.progressFraction(this.firstInt, this.secondInt);
            default:
                return BackgroundLoadingIndicatorKt.progressRatio(this.firstInt, this.secondInt);
        }
    }
}
