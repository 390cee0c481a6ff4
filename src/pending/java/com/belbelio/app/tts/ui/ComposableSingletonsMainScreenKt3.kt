/*
 * Passes a cached vector image named Filled.ExpandMore and the text "Collapse loading details" to
 * K0_2.a. With them goes the s field of the composer's b0_2 value for key M.d0_2.a. The image is
 * built from a node list on the first invocation that finds a.a_2.c null, then reused.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2
import androidx.compose.foundation.layout.d_2
import h0.L_2
import h0.r_2
import m0.B_2
import m0.e_2

internal object ComposableSingletonsMainScreenKt3 : Function2<O.m_2?, Int, Unit> {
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
        var icon = a.a_2.c
        if (icon == null) {
            val builder = e_2("Filled.ExpandMore", false)
            val vectorDefault = B_2.a
            val fill = L_2(r_2.b)
            // Seven entries are added, starting at (16.59, 8.59) and ending with the shared m0.j.b
            // entry.
            val nodes = ArrayList<Any?>(32)
            nodes.add(m0.n_2(16.59f, 8.59f))
            nodes.add(m0.m_2(12.0f, 13.17f))
            nodes.add(m0.m_2(7.41f, 8.59f))
            nodes.add(m0.m_2(6.0f, 10.0f))
            nodes.add(m0.s_2(6.0f, 6.0f))
            nodes.add(m0.s_2(6.0f, -6.0f))
            nodes.add(m0.j.b)
            e_2.a(builder, nodes, fill)
            icon = builder.b()
            // This is a separate field from a.a_2.d, which caches the Filled.Settings image. Each
            // image needs its own field.
            a.a_2.c = icon
        }
        val modifier = d_2.k(a0.m_2.a, 20)
        val colorSchemeLocal = M.d0_2.a
        K0_2.a(icon, "Collapse loading details", modifier, ((composer as O.q_2).k(colorSchemeLocal) as b0_2).s, composer, 432, 0)
    }
}
