/*
 * Draws the "Edit source text" icon. Its vector image is built only while U5.d_2.c is null, then
 * stored there so later compositions reuse it. The path is made of two groups of coordinate calls,
 * each ending with k(), and both are added to the builder with one fill before b() produces the
 * image.
 */
package com.belbelio.app.tts.ui

import M.K0_2

import h0.r_2

import m0.f_2

internal object `ComposableSingletons$MainScreenKt$12` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // A non-null value read here skips the whole building block, so changing the path below
        // has no effect while an image is already cached in this field.
        var icon: f_2? = U5.d_2.c
        // Build the vector once and cache it
        if (icon == null) {
            // The false flag differs from the arrow and queue icons, which pass true.
            val builder = m0.e_2("Filled.Edit", false)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            val pathBuilder = D1.j(6)
            pathBuilder.t(3.0f, 17.25f)
            pathBuilder.y(21.0f)
            pathBuilder.q(3.75f)
            pathBuilder.r(17.81f, 9.94f)
            pathBuilder.s(-3.75f, -3.75f)
            pathBuilder.r(3.0f, 17.25f)
            pathBuilder.k()
            // The second group of coordinate calls starts at (20.71, 7.04), after the first
            // group's k().
            pathBuilder.t(20.71f, 7.04f)
            pathBuilder.m(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f)
            pathBuilder.s(-2.34f, -2.34f)
            pathBuilder.m(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f)
            pathBuilder.s(-1.83f, 1.83f)
            pathBuilder.s(3.75f, 3.75f)
            pathBuilder.s(1.83f, -1.83f)
            pathBuilder.k()
            m0.e_2.a(builder, pathBuilder.n, fill)
            icon = builder.b()
            // Writing back the built image is what keeps the build to one run while the field
            // stays set.
            U5.d_2.c = icon
        }
        K0_2.a(icon, "Edit source text", null, 0L, composer, 48, 12)
    }
}
