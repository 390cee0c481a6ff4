/*
 * Bundles one untyped value and three X0_2 fields into a no-argument callback that calls one of
 * three static helpers. Kind 0 passes the fields on as X0_2. The other kinds cast them to O.d0_2
 * and read first as an Integer or a Function1.
 */
package com.belbelio.app.tts.ui;

import O.X0_2;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

// Shared lambda wrapper; kind selects which body runs.
public final class MainScreenStateThunk implements Function0 {
    public final int kind;
    public final Object first;
    public final X0_2 second;
    public final X0_2 third;
    public final X0_2 fourth;

    public MainScreenStateThunk(Object first, X0_2 second, X0_2 third, X0_2 fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // Kind 0 also casts first to X0_2, so all four arguments here share that type.
                return MainScreenKt$MainScreen$21.isMp3Active((X0_2) first, second, third, fourth);
            case 1:
                return PlaybackControlsKt$UnifiedPlaybackControls$9$3$4$3.jumpToPageFromMenu((Integer) first, (O.d0_2) second, (O.d0_2) third, (O.d0_2) fourth);
            default:
                return PlaybackControlsKt.onSeekFinished((Function1) first, (O.d0_2) second, (O.d0_2) third, (O.d0_2) fourth);
        }
    }
}
