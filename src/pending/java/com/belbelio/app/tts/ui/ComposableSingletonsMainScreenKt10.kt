/*
 * Draws the "Next match" forward-arrow icon. Its vector image is built on first use and kept in
 * the static field J1.e_2.b, so later compositions reuse the same image. The building steps run
 * only while that field is null.
 */
package com.belbelio.app.tts.ui

import M.K0_2

import h0.r_2

import m0.f_2

internal object `ComposableSingletons$MainScreenKt$10` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        var icon: f_2? = J1.e_2.b
        // Build the vector once and cache it
        if (icon == null) {
            // The builder takes the icon's name and true. The three other icons in these files
            // that build a path show the same pattern: only the name, the flag, the path calls and
            // the cache field differ.
            val builder = m0.e_2("AutoMirrored.Filled.ArrowForward", true)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            val pathBuilder = D1.j(6)
            pathBuilder.t(12.0f, 4.0f)
            pathBuilder.s(-1.41f, 1.41f)
            pathBuilder.r(16.17f, 11.0f)
            pathBuilder.p(4.0f)
            pathBuilder.z(2.0f)
            pathBuilder.q(12.17f)
            pathBuilder.s(-5.58f, 5.59f)
            pathBuilder.r(12.0f, 20.0f)
            pathBuilder.s(8.0f, -8.0f)
            pathBuilder.k()
            // The finished path list pathBuilder.n and the fill go into the builder before b()
            // produces the image, so the image includes this path.
            m0.e_2.a(builder, pathBuilder.n, fill)
            icon = builder.b()
            // Storing the image makes the null check fail on every later call until something
            // resets the field.
            J1.e_2.b = icon
        }
        // The null and 0L arguments, with the trailing 48 and 12, are shared by all four icon
        // renderers in these files that build a vector.
        K0_2.a(icon, "Next match", null, 0L, composer, 48, 12)
    }
}
