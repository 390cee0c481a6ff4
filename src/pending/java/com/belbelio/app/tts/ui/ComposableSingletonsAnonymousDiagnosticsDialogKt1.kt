/*
 * Renders the dialog's cancel label. The untyped three-argument invoke casts its arguments and
 * forwards them to the typed invoke, which emits the text unless the skip check holds.
 */
package com.belbelio.app.tts.ui

import M.b3_2

internal object `ComposableSingletons$AnonymousDiagnosticsDialogKt$1` : f5.c_2 {

    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any? {
        // A wrong type or a null in any argument makes a cast throw, so callers must pass an
        // x.j0_2, an O.m_2 and a Number.
        invoke(scope as x.j0_2, composer as O.m_2, (changed as Number).toInt())
        return Unit
    }

    fun invoke(scope: x.j0_2, composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0x51) == 16) {
            // Reached only when changed masked with 0x51 equals 16. For example, changed = 16
            // qualifies, but 17 or 65 do not.
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // 6 and 131070 are the same trailing values every text call in these files passes.
        b3_2.b("Cancel", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 131070)
    }
}
