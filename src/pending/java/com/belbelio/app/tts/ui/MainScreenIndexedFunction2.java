/*
 * Adapts a two-argument callback, a composer plus an int, into a call to one of two static
 * MainScreenKt functions. Both functions get the same captured first, flag and second values,
 * followed by the two call arguments.
 */
package com.belbelio.app.tts.ui;

import kotlin.jvm.functions.Function2;

import O.m_2;

// Shared composable restart lambda; kind selects which body runs.
public final class MainScreenIndexedFunction2 implements Function2 {
    public final int kind;
    public final int first;
    public final boolean flag;
    public final int second;

    /**
     * The constructor takes its parameters in a different order from the fields. For example, (3,
     * 7, 0, true) stores first 3, second 7, kind 0 and flag true.
     */
    public MainScreenIndexedFunction2(int first, int second, int kind, boolean flag) {
        this.kind = kind;
        this.first = first;
        this.flag = flag;
        this.second = second;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        int kind = this.kind;
        m_2 composer = (m_2) arg0;
        // The second argument is unboxed before the switch, so a null or non-Integer value throws
        // before either body runs.
        int intValue = (Integer) arg1;
        switch (kind) {
            case 0: {
                boolean flag = this.flag;
                int second = this.second;
                return MainScreenKt.transportGestureFlashContent(this.first, flag, second, composer, intValue);
            }
            default: {
                boolean flag = this.flag;
                int second = this.second;
                return MainScreenKt.transportGestureFlashRestore(this.first, flag, second, composer, intValue);
            }
        }
    }
}
