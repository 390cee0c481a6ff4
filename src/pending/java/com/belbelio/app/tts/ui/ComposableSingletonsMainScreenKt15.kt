/*
 * Draws the "Bookmarks" icon. Its vector image is built only while a.a_2.b is null, then cached
 * there for later compositions. The path has two groups of coordinate calls, each ending with k(),
 * and both go into the builder with one fill before b() builds the image.
 */
package com.belbelio.app.tts.ui

import M.K0_2

import h0.r_2

import m0.f_2

internal object `ComposableSingletons$MainScreenKt$15` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // When the field already holds an image, none of the path calls below run.
        var icon: f_2? = a.a_2.b
        // Build the vector once and cache it
        if (icon == null) {
            // The false flag matches the edit icon, while the arrow and queue icons pass true.
            val builder = m0.e_2("Filled.BookmarkBorder", false)
            val fillType = m0.B_2.a
            val fill = h0.L_2(r_2.b)
            val pathBuilder = D1.j(6)
            pathBuilder.t(17.0f, 3.0f)
            pathBuilder.r(7.0f, 3.0f)
            pathBuilder.m(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f)
            pathBuilder.r(5.0f, 21.0f)
            pathBuilder.s(7.0f, -3.0f)
            pathBuilder.s(7.0f, 3.0f)
            pathBuilder.r(19.0f, 5.0f)
            pathBuilder.m(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f)
            pathBuilder.k()
            // The second group begins at (17, 18) and runs until the second k().
            pathBuilder.t(17.0f, 18.0f)
            pathBuilder.s(-5.0f, -2.18f)
            pathBuilder.r(7.0f, 18.0f)
            pathBuilder.r(7.0f, 5.0f)
            pathBuilder.q(10.0f)
            pathBuilder.z(13.0f)
            pathBuilder.k()
            m0.e_2.a(builder, pathBuilder.n, fill)
            icon = builder.b()
            // Caching the image here means edits to the coordinates take effect only when this
            // field starts out null.
            a.a_2.b = icon
        }
        K0_2.a(icon, "Bookmarks", null, 0L, composer, 48, 12)
    }
}
