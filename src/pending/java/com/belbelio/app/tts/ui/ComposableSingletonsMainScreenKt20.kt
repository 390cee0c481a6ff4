/*
 * Passes the text "Save and read" to b3_2.b after the skip check; every other argument is zero,
 * false or null.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import x.j0_2

internal object ComposableSingletonsMainScreenKt20 : f5.c_2 {
    /**
     * Casts scope and composer and unboxes changed, then calls the typed overload. A scope of
     * another type or a null changed throws here.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any {
        invoke(scope as j0_2, composer as O.m_2?, (changed as Number).toInt())
        return Unit
    }

    fun invoke(scope: j0_2, composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0x51) == 16) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        b3_2.b("Save and read", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
