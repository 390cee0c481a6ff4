/*
 * Renders the preview title text as a composer-and-Int renderer, unless the skip check holds.
 */
package com.belbelio.app.tts.ui

import M.b3_2

internal object `ComposableSingletons$MainScreenKt$11` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            // Reached only when changed and 0xb equals 2, for example changed = 2. A changed value
            // of 3 gives 3 and always emits.
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        b3_2.b("Narro E-Reader Preview", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
