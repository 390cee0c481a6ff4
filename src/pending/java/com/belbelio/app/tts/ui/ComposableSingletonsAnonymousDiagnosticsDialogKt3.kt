/*
 * Renders the "Optional message" label and emits it unless the skip check holds.
 */
package com.belbelio.app.tts.ui

import M.b3_2

internal object `ComposableSingletons$AnonymousDiagnosticsDialogKt$3` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // Only the label text varies here: every other argument before the composer is a null,
        // zero or false literal.
        b3_2.b("Optional message", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
