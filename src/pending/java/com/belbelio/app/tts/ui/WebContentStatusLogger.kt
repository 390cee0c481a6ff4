/*
 * Bundles a single-step suspending task around three captured values. The two-argument invoke
 * casts its arguments, then builds a fresh instance through create with the same captured values
 * and runs invokeSuspend with Unit. invokeSuspend reads the web-loading and processing-status
 * states through MainScreenKt helpers, then returns Unit without suspending.
 */
package com.belbelio.app.tts.ui

import O.X0_2
import android.support.v4.media.session.b_2
import java.util.Objects
import p5.A_2

internal class WebContentStatusLogger(
    private val isLoading: Boolean,
    private val isWebContentLoading: X0_2,
    private val processingStatus: X0_2,
    completion: V4.d_2?
) : X4.i_2(2, completion), Function2<Any?, Any?, Any?> {
    private var label = 0

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return invoke(p1 as A_2, p2 as V4.d_2)
    }

    fun invoke(scope: A_2, completion: V4.d_2): Any? {
        return (create(scope, completion) as WebContentStatusLogger).invokeSuspend(Unit)
    }

    override fun create(value: Any?, completion: V4.d_2): V4.d_2 {
        return WebContentStatusLogger(isLoading, isWebContentLoading, processingStatus, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        // Nothing in this class changes label, so it stays 0 and the body runs straight through;
        // any other value throws.
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        b_2.S(result)
        MainScreenKt.`MainScreen$lambda$26`(isWebContentLoading)
        // Objects.toString turns a null status into the text "null" instead of throwing.
        Objects.toString(MainScreenKt.`MainScreen$lambda$17`(processingStatus))
        d2.e_2.q(arrayOf<Any?>())
        return Unit
    }
}
