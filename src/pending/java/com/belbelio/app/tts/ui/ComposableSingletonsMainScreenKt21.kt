/*
 * Passes a cached vector image named Filled.ExpandLess and the text "Expand loading details" to
 * K0_2.a. With them goes the s field of the composer's b0_2 value for key M.d0_2.a. The image is
 * built from a plain node list on the first invocation that finds U5.l_2.c null, then reused.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2
import androidx.compose.foundation.layout.d_2
import h0.L_2
import h0.r_2
import m0.B_2
import m0.e_2

internal object ComposableSingletonsMainScreenKt21 : Function2<O.m_2?, Int, Unit> {
    override fun invoke(composer: O.m_2?, changed: Int) {
        // Skip when nothing changed and the composer allows skipping
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // The vector icon is built once and cached
        var icon = U5.l_2.c
        if (icon == null) {
            val builder = e_2("Filled.ExpandLess", false)
            val vectorDefault = B_2.a
            val fill = L_2(r_2.b)
            // Seven entries are added, starting at (12, 8), so the capacity of 32 is never
            // reached. The list ends with the shared m0.j.b entry.
            val nodes = ArrayList<Any?>(32)
            nodes.add(m0.n_2(12.0f, 8.0f))
            nodes.add(m0.s_2(-6.0f, 6.0f))
            nodes.add(m0.s_2(1.41f, 1.41f))
            nodes.add(m0.m_2(12.0f, 10.83f))
            nodes.add(m0.s_2(4.59f, 4.58f))
            nodes.add(m0.m_2(18.0f, 14.0f))
            nodes.add(m0.j.b)
            e_2.a(builder, nodes, fill)
            icon = builder.b()
            // Stored before K0_2.a runs, so every later invocation skips the building above.
            U5.l_2.c = icon
        }
        val modifier = d_2.k(a0.m_2.a, 20)
        val colorSchemeLocal = M.d0_2.a
        K0_2.a(icon, "Expand loading details", modifier, ((composer as O.q_2).k(colorSchemeLocal) as b0_2).s, composer, 432, 0)
    }
}
