/*
 * Draws a vector built under the name "Filled.Stop" through K0_2.a with the text "Cancel MP3
 * Generation". The vector is made on the first call that gets past the early return and is stored
 * in the shared field a_2.c. After that, later calls and any other reader of a_2.c reuse that same
 * object.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import O.m_2
import O.q_2
import f3.a_2
import h0.r_2
import m0.f_2
import m0.l_2

internal object PlaybackControlsComposable25 : Function2<m_2, Int, Unit> {
    override fun invoke(composer: m_2, changed: Int) {
        // Skip when the composer reports nothing to recompose
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // Build the stop icon once and keep it cached
        var cacheValue: f_2? = a_2.c
        // A null field means no vector has been stored yet, so the path is built here; otherwise
        // the cached value goes straight to K0_2.a.
        if (cacheValue == null) {
            val builder = m0.e_2("Filled.Stop", false)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            // Five nodes go in: a start at (6, 6), then three one-value nodes with 12, 12 and 6,
            // then m0.j.b; the capacity of 32 leaves spare room.
            val pathNodes = ArrayList<Any>(32)
            pathNodes.add(m0.n_2(6.0f, 6.0f))
            pathNodes.add(m0.r_2(12.0f))
            pathNodes.add(m0.u_2(12.0f))
            pathNodes.add(l_2(6.0f))
            pathNodes.add(m0.j.b)
            m0.e_2.a(builder, pathNodes, fill)
            cacheValue = builder.b()
            // Writing the result back makes the null check fail on later calls, so they skip the
            // build for as long as the field stays set.
            a_2.c = cacheValue
        }
        K0_2.a(cacheValue, "Cancel MP3 Generation", null, 0L, composer, 48, 12)
    }
}
