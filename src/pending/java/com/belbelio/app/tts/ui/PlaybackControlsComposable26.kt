/*
 * A c_2 callback with three arguments that emits the label "Create MP3 for this content" through
 * b3_2.b.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import O.m_2
import O.q_2
import f5.c_2
import x.j0_2

internal object PlaybackControlsComposable26 : c_2<j0_2, m_2, Int, Unit> {
    /**
     * The 0x51 mask keeps bits 0, 4 and 6, and only a result of 16 allows the early return; for
     * example, 17 always renders.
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
        b3_2.b("Create MP3 for this content", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
