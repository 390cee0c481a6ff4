/*
 * Passes the text "Find in this item" to b3_2.b once the skip check lets the call through. Every
 * other argument is zero, false or null.
 */
package com.belbelio.app.tts.ui

import M.b3_2

internal object ComposableSingletonsMainScreenKt6 : Function2<O.m_2?, Int, Unit> {
    override fun invoke(composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        b3_2.b("Find in this item", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
