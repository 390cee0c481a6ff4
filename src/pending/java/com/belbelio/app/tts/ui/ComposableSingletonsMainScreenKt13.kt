/*
 * Renders lambda_19 from the main-screen renderer holder through M.w_2.b, unless the skip check
 * holds.
 */
package com.belbelio.app.tts.ui

internal object `ComposableSingletons$MainScreenKt$13` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // lambda_19 is read from another object at each call, and all remaining arguments before
        // the composer are null. 6 and 126 follow the composer.
        M.w_2.b(`ComposableSingletons$MainScreenKt`.lambda_19, null, null, null, null, null, composer,
                6, 126)
    }
}
