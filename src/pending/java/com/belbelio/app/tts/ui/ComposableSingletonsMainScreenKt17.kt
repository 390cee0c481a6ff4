/*
 * Passes a vector image named Filled.FolderOpen, with the text "Load Document/Text", to K0_2.a
 * whenever the composer does not let the call be skipped. The image is built on the first
 * invocation that finds a_2.b null. It is stored back there and reused by every later invocation.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import androidx.compose.foundation.layout.d_2
import h0.L_2
import h0.r_2
import h5.a_2
import m0.B_2
import m0.e_2

internal object ComposableSingletonsMainScreenKt17 : Function2<O.m_2?, Int, Unit> {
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
        var icon = a_2.b
        if (icon == null) {
            val builder = e_2("Filled.FolderOpen", false)
            val vectorDefault = B_2.a
            val fill = L_2(r_2.b)
            // The path gets two groups of calls, each closed by path.k(). The first starts at (20,
            // 6) and the second at (20, 18).
            val path = D1.j(6)
            path.t(20.0f, 6.0f)
            path.q(-8.0f)
            path.s(-2.0f, -2.0f)
            path.r(4.0f, 4.0f)
            path.m(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
            path.r(2.0f, 18.0f)
            path.m(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f)
            path.q(16.0f)
            path.m(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f)
            path.r(22.0f, 8.0f)
            path.m(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
            path.k()
            path.t(20.0f, 18.0f)
            path.r(4.0f, 18.0f)
            path.r(4.0f, 8.0f)
            path.q(16.0f)
            path.z(10.0f)
            path.k()
            e_2.a(builder, path.n, fill)
            icon = builder.b()
            // The image is written here before K0_2.a runs, so later invocations skip building. No
            // other image may use a_2.b, or the two would swap.
            a_2.b = icon
        }
        K0_2.a(icon, "Load Document/Text", d_2.k(a0.m_2.a, 24), 0L, composer, 432, 8)
    }
}
