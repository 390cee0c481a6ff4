/*
 * A c_2 callback with three arguments whose only output is the label "Cancel", passed with the
 * composer to b3_2.b.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import O.m_2
import O.q_2
import f5.c_2
import x.j0_2

internal object PlaybackControlsComposable21 : c_2<j0_2, m_2, Int, Unit> {
    /**
     * Only bit 4 set among bits 0, 4 and 6 allows the early return: changed = 16 gives 16 and
     * qualifies, changed = 80 gives 80 and does not.
     */
    override fun invoke(rowScope: j0_2, composer: m_2, changed: Int) {
        // Skip when the composer reports nothing to recompose
        if ((changed and 0x51) == 16) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        b3_2.b("Cancel", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
