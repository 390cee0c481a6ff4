/*
 * Passes a vector image named Filled.Settings, with the text "Open settings", to K0_2.a whenever
 * the composer does not let the call be skipped. The image lives in the shared field a.a_2.d. The
 * first invocation that finds it null builds a path, hands the path's n list and a fill made from
 * r_2.b to e_2.a, then calls builder.b() and stores the result. Later invocations go straight to
 * K0_2.a. Building and storing finish before K0_2.a is reached, so a partial image is never passed
 * on.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import androidx.compose.foundation.layout.d_2
import h0.L_2
import h0.r_2
import m0.B_2
import m0.e_2

internal object ComposableSingletonsMainScreenKt18 : Function2<O.m_2?, Int, Unit> {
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
        var icon = a.a_2.d
        if (icon == null) {
            val builder = e_2("Filled.Settings", false)
            val vectorDefault = B_2.a
            val fill = L_2(r_2.b)
            val path = D1.j(6)
            // The first group starts at (19.14, 12.94), and the call above path.k() brings it back
            // to that same point.
            path.t(19.14f, 12.94f)
            path.m(0.04f, -0.3f, 0.06f, -0.61f, 0.06f, -0.94f)
            path.m(0.0f, -0.32f, -0.02f, -0.64f, -0.07f, -0.94f)
            path.s(2.03f, -1.58f)
            path.m(0.18f, -0.14f, 0.23f, -0.41f, 0.12f, -0.61f)
            path.s(-1.92f, -3.32f)
            path.m(-0.12f, -0.22f, -0.37f, -0.29f, -0.59f, -0.22f)
            path.s(-2.39f, 0.96f)
            path.m(-0.5f, -0.38f, -1.03f, -0.7f, -1.62f, -0.94f)
            path.r(14.4f, 2.81f)
            path.m(-0.04f, -0.24f, -0.24f, -0.41f, -0.48f, -0.41f)
            path.q(-3.84f)
            path.m(-0.24f, 0.0f, -0.43f, 0.17f, -0.47f, 0.41f)
            path.r(9.25f, 5.35f)
            path.l(8.66f, 5.59f, 8.12f, 5.92f, 7.63f, 6.29f)
            path.r(5.24f, 5.33f)
            path.m(-0.22f, -0.08f, -0.47f, 0.0f, -0.59f, 0.22f)
            path.r(2.74f, 8.87f)
            path.l(2.62f, 9.08f, 2.66f, 9.34f, 2.86f, 9.48f)
            path.s(2.03f, 1.58f)
            path.l(4.84f, 11.36f, 4.8f, 11.69f, 4.8f, 12.0f)
            path.v(0.02f, 0.64f, 0.07f, 0.94f)
            path.s(-2.03f, 1.58f)
            path.m(-0.18f, 0.14f, -0.23f, 0.41f, -0.12f, 0.61f)
            path.s(1.92f, 3.32f)
            path.m(0.12f, 0.22f, 0.37f, 0.29f, 0.59f, 0.22f)
            path.s(2.39f, -0.96f)
            path.m(0.5f, 0.38f, 1.03f, 0.7f, 1.62f, 0.94f)
            path.s(0.36f, 2.54f)
            path.m(0.05f, 0.24f, 0.24f, 0.41f, 0.48f, 0.41f)
            path.q(3.84f)
            path.m(0.24f, 0.0f, 0.44f, -0.17f, 0.47f, -0.41f)
            path.s(0.36f, -2.54f)
            path.m(0.59f, -0.24f, 1.13f, -0.56f, 1.62f, -0.94f)
            path.s(2.39f, 0.96f)
            path.m(0.22f, 0.08f, 0.47f, 0.0f, 0.59f, -0.22f)
            path.s(1.92f, -3.32f)
            path.m(0.12f, -0.22f, 0.07f, -0.47f, -0.12f, -0.61f)
            path.r(19.14f, 12.94f)
            path.k()
            // The second group starts at (12.0, 15.6) and ends there too. The calls in between use
            // 3.6 and 1.62.
            path.t(12.0f, 15.6f)
            path.m(-1.98f, 0.0f, -3.6f, -1.62f, -3.6f, -3.6f)
            path.v(1.62f, -3.6f, 3.6f, -3.6f)
            path.v(3.6f, 1.62f, 3.6f, 3.6f)
            path.u(13.98f, 15.6f, 12.0f, 15.6f)
            path.k()
            e_2.a(builder, path.n, fill)
            icon = builder.b()
            // This field sits beside a.a_2.c, which holds the Filled.ExpandMore image. Sharing one
            // field would hand the wrong image to whichever lambda runs second.
            a.a_2.d = icon
        }
        K0_2.a(icon, "Open settings", d_2.k(a0.m_2.a, 24), 0L, composer, 432, 8)
    }
}
