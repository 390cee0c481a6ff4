/*
 * Draws a vector built under the name "Filled.Check" through K0_2.a with the text "Current speech
 * rate". It caches that vector in a_2.a, a separate field of the same object whose field c holds
 * the vector in PlaybackControlsComposable25, so the two never overwrite each other. Its fourth
 * argument comes from the composer instead of the 0L used elsewhere.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2
import O.Y0_2
import O.m_2
import O.q_2
import f3.a_2
import h0.r_2
import m0.f_2

internal object PlaybackControlsComposable5 : Function2<m_2, Int, Unit> {
    override fun invoke(composer: m_2, changed: Int) {
        // Skip when the composer reports nothing to recompose
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // Build the check icon once and keep it cached
        var cacheValue: f_2? = a_2.a
        // The build below runs only while a_2.a is still null; once it is set, each call reuses
        // the stored vector.
        if (cacheValue == null) {
            val builder = m0.e_2("Filled.Check", false)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            // Seven nodes are added: a start at (9, 16.17), three m_2 nodes, two s_2 nodes with
            // offsets of about 1.41, then m0.j.b.
            val pathNodes = ArrayList<Any>(32)
            pathNodes.add(m0.n_2(9.0f, 16.17f))
            pathNodes.add(m0.m_2(4.83f, 12.0f))
            pathNodes.add(m0.s_2(-1.42f, 1.41f))
            pathNodes.add(m0.m_2(9.0f, 19.0f))
            pathNodes.add(m0.m_2(21.0f, 7.0f))
            pathNodes.add(m0.s_2(-1.41f, -1.41f))
            pathNodes.add(m0.j.b)
            m0.e_2.a(builder, pathNodes, fill)
            cacheValue = builder.b()
            // Storing the result here is what lets later invocations skip the path construction
            // above.
            a_2.a = cacheValue
        }
        // M.d0_2.a is read as a Y0_2 and used below as the key for composer.k.
        val colorSchemeLocal: Y0_2 = M.d0_2.a
        // The value from composer.k is cast to b0_2, and its field a fills the fourth argument;
        // the last argument here is 4, where other files pass 12.
        K0_2.a(cacheValue, "Current speech rate", null, ((composer as q_2).k(colorSchemeLocal) as b0_2).a, composer, 48, 4)
    }
}
