/*
 * Stores the arguments of a reader scrollbar call and, when invoked with a composer and an int,
 * replays them into one of three ReaderScrollbarKt restart functions chosen by kind. All branches
 * cast the call arguments and read the captured fields identically, so they differ only in which
 * function receives them. The six captured values keep constructor order, with the composer and
 * int appended.
 */
package com.belbelio.app.tts.ui;

import x.q_2;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import O.m_2;

// Shared composable restart lambda; kind selects which body runs.
public final class ReaderScrollbarFunction2 implements Function2 {
    public final int kind;
    public final q_2 scrollState;
    public final float thumbSize;
    public final boolean enabled;
    public final Function1 onScroll;
    public final float trackSize;
    public final int steps;

    /**
     * Kind is the last constructor parameter but the first field set. The other six parameters
     * keep the order in which the restart functions take them.
     */
    public ReaderScrollbarFunction2(q_2 scrollState, float thumbSize, boolean enabled, Function1 onScroll, float trackSize, int steps, int kind) {
        this.kind = kind;
        this.scrollState = scrollState;
        this.thumbSize = thumbSize;
        this.enabled = enabled;
        this.onScroll = onScroll;
        this.trackSize = trackSize;
        this.steps = steps;
    }

    @Override
    public final Object invoke(Object arg0, Object arg1) {
        switch (kind) {
            case 0: {
                m_2 composer = (m_2) arg0;
                // A null or non-Integer second argument throws here, before any restart function
                // is reached.
                int intValue = (Integer) arg1;
                q_2 scrollState = this.scrollState;
                Function1 onScroll = this.onScroll;
                float trackSize = this.trackSize;
                int steps = this.steps;
                return ReaderScrollbarKt.restartReaderScrollbarFirst(scrollState, thumbSize, enabled, onScroll, trackSize, steps, composer, intValue);
            }
            case 1: {
                m_2 composer = (m_2) arg0;
                int intValue = (Integer) arg1;
                q_2 scrollState = this.scrollState;
                Function1 onScroll = this.onScroll;
                float trackSize = this.trackSize;
                int steps = this.steps;
                return ReaderScrollbarKt.restartReaderScrollbar(scrollState, thumbSize, enabled, onScroll, trackSize, steps, composer, intValue);
            }
            // Kind 2 and any value other than 0 or 1 reach the alternate restart function.
            default: {
                m_2 composer = (m_2) arg0;
                int intValue = (Integer) arg1;
                q_2 scrollState = this.scrollState;
                Function1 onScroll = this.onScroll;
                float trackSize = this.trackSize;
                int steps = this.steps;
                return ReaderScrollbarKt.restartReaderScrollbarAlt(scrollState, thumbSize, enabled, onScroll, trackSize, steps, composer, intValue);
            }
        }
    }
}
