/*
 * Passes the image from h5.a_2.x() and the text "Close search" to K0_2.a, leaving the modifier
 * slot null.
 */
package com.belbelio.app.tts.ui

import M.K0_2

internal object ComposableSingletonsMainScreenKt8 : Function2<O.m_2?, Int, Unit> {
    override fun invoke(composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        K0_2.a(h5.a_2.x(), "Close search", null, 0L, composer, 48, 12)
    }
}
