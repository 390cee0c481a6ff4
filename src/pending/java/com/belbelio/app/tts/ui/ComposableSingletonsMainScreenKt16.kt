/*
 * Draws the "Open playback queue" icon. Its vector image is built only while l_2.a_3 is null, then
 * stored there so later compositions reuse it. The path has four groups of coordinate calls, each
 * ending with k(). They start at (15, 6), (15, 10), (3, 16) and (17, 6), and all are added to the
 * builder with one fill before b() produces the image. Like the arrow icon, the builder is given
 * true along with the name.
 */
package com.belbelio.app.tts.ui

import M.K0_2

import U5.l_2

import h0.r_2

import m0.f_2

internal object `ComposableSingletons$MainScreenKt$16` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // A cached image skips the whole block below, including all four coordinate groups.
        var icon: f_2? = l_2.a_3
        // Build the vector once and cache it
        if (icon == null) {
            val builder = m0.e_2("AutoMirrored.Filled.QueueMusic", true)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            val pathBuilder = D1.j(6)
            // The first two groups share the same sequence of calls with the same lengths, p(3),
            // z(2), q(12), and differ only in their starting y of 6 and 10.
            pathBuilder.t(15.0f, 6.0f)
            pathBuilder.p(3.0f)
            pathBuilder.z(2.0f)
            pathBuilder.q(12.0f)
            pathBuilder.y(6.0f)
            pathBuilder.k()
            pathBuilder.t(15.0f, 10.0f)
            pathBuilder.p(3.0f)
            pathBuilder.z(2.0f)
            pathBuilder.q(12.0f)
            pathBuilder.y(10.0f)
            pathBuilder.k()
            // The third group reuses p, q, y and z but with a negative z of -2, starting lower at
            // (3, 16).
            pathBuilder.t(3.0f, 16.0f)
            pathBuilder.q(8.0f)
            pathBuilder.z(-2.0f)
            pathBuilder.p(3.0f)
            pathBuilder.y(16.0f)
            pathBuilder.k()
            // The fourth group is the longest: besides straight steps it uses l and m with six
            // floats each and two v calls with four floats each.
            pathBuilder.t(17.0f, 6.0f)
            pathBuilder.z(8.18f)
            pathBuilder.l(16.69f, 14.07f, 16.35f, 14.0f, 16.0f, 14.0f)
            pathBuilder.m(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f)
            pathBuilder.v(1.34f, 3.0f, 3.0f, 3.0f)
            pathBuilder.v(3.0f, -1.34f, 3.0f, -3.0f)
            pathBuilder.y(8.0f)
            pathBuilder.q(3.0f)
            pathBuilder.y(6.0f)
            pathBuilder.p(17.0f)
            pathBuilder.k()
            m0.e_2.a(builder, pathBuilder.n, fill)
            icon = builder.b()
            // Storing the image here makes every later call go straight to drawing.
            l_2.a_3 = icon
        }
        K0_2.a(icon, "Open playback queue", null, 0L, composer, 48, 12)
    }
}
