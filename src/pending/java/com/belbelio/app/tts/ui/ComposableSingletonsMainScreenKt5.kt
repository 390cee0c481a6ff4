/*
 * Passes the image from h5.a_2.x() and the text "Close loading indicator" to K0_2.a. With them
 * goes the s field of the b0_2 value that the composer returns for key M.d0_2.a.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2
import androidx.compose.foundation.layout.d_2

internal object ComposableSingletonsMainScreenKt5 : Function2<O.m_2?, Int, Unit> {
    override fun invoke(composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        val closeIcon = h5.a_2.x()
        val modifier = d_2.k(a0.m_2.a, 20)
        val colorSchemeLocal = M.d0_2.a
        // This reads the s field where the "Cancel PDF loading" lambdas read w.
        K0_2.a(closeIcon, "Close loading indicator", modifier, ((composer as O.q_2).k(colorSchemeLocal) as b0_2).s, composer, 432, 0)
    }
}
