/*
 * Emits the label "Sleep timer…", with its ellipsis character, via b3_2.b after the usual
 * early-return check.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import O.m_2
import O.q_2

internal object PlaybackControlsComposable6 : Function2<m_2, Int, Unit> {
    /**
     * Example: changed = 6 masks with 0xb to 2 and consults D(), while changed = 9 masks to 9 and
     * renders directly.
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
        b3_2.b("Sleep timer…", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
