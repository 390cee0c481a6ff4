/*
 * Renders the rule-editor button's text through b3_2.b, and the text depends on whether
 * pronunciationEditingId returns null for the stored state. The untyped three-argument invoke
 * casts its arguments and forwards them to the typed one.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import O.d0_2
import O.m_2
import O.q_2
import x.j0_2

internal class PronunciationRulesScreenButtonLabel(
    private val editingIdState: d0_2,
) : f5.c_2 {
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        // An argument of the wrong type makes its cast throw ClassCastException.
        invoke(o as j0_2, o1 as m_2, (o2 as Number).toInt())
        return Unit
    }

    fun invoke(button: j0_2, composer: m_2, changed: Int) {
        // Example: changed 16 masked with 0x51 is 16, so D() is checked; changed 17 gives 17 and
        // skips the check.
        if ((changed and 0x51) == 16) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // A null id shows "Add override"; any non-null id shows "Save override".
        val text = if (pronunciationEditingId(editingIdState) == null) "Add override" else "Save override"
        b3_2.b(
            text,
            null,
            0L,
            0L,
            null,
            0L,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            composer,
            0,
            0,
            131070
        )
    }
}
