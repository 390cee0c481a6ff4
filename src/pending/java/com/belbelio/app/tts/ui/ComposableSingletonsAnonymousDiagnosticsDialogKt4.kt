/*
 * Renders the hint text that asks the user to describe the problem and how to reproduce it, unless
 * the skip check holds.
 */
package com.belbelio.app.tts.ui

import M.b3_2

internal object `ComposableSingletons$AnonymousDiagnosticsDialogKt$4` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            // If D() returns false, the code falls through and emits the text even when the masked
            // bits matched.
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        b3_2.b("Describe what happened and how to reproduce it.", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0,
                null, composer, 6, 0, 131070)
    }
}
