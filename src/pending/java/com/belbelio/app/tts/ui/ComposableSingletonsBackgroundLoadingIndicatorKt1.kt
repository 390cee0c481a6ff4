/*
 * Draws the "Cancel Loading" icon from h5.a_2.x(), with a modifier built from a0.m_2.a and 16 and
 * a tint read through the composer.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2

import O.Y0_2

import a0.p_2

import m0.f_2

internal object `ComposableSingletons$BackgroundLoadingIndicatorKt$1` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        val icon: f_2 = h5.a_2.x()
        val modifier: p_2 = androidx.compose.foundation.layout.d_2.k(a0.m_2.a, 16)
        val colorSchemeLocal: Y0_2 = M.d0_2.a
        // The tint comes from reading colorSchemeLocal through the composer, casting the result to
        // b0_2 and taking its A field. The cast throws unless that local holds a b0_2.
        K0_2.a(icon, "Cancel Loading", modifier, ((composer as O.q_2).k(colorSchemeLocal) as b0_2).A, composer, 432, 0)
    }
}
