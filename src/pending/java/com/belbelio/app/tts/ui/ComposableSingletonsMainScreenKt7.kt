/*
 * Passes the image from U5.l_2.w() to K0_2.a with null text and no d_2 argument, unlike the
 * lambdas that pass a label and a d_2.k value.
 */
package com.belbelio.app.tts.ui

import M.K0_2

internal object ComposableSingletonsMainScreenKt7 : Function2<O.m_2?, Int, Unit> {
    override fun invoke(composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        K0_2.a(U5.l_2.w(), null, null, 0L, composer, 48, 12)
    }
}
