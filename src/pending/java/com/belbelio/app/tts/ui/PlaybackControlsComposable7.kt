/*
 * Hands the U5 d_2.C() value to K0_2.a with null as its second argument, after the usual
 * early-return check.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import O.m_2
import O.q_2
import U5.d_2

internal object PlaybackControlsComposable7 : Function2<m_2, Int, Unit> {
    /**
     * Only a masked value of exactly 2 reaches the q_2 cast; any other value renders without the
     * cast.
     */
    override fun invoke(composer: m_2, changed: Int) {
        // Skip when the composer reports nothing to recompose
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        K0_2.a(d_2.C(), null, null, 0L, composer, 48, 12)
    }
}
