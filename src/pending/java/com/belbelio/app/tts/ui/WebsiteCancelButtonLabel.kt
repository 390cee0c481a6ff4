/*
 * Supplies the cancel button's label, "Cancel website import" while MainScreen$lambda$26 reports
 * web content loading and "Cancel" otherwise.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import O.X0_2
import x.j0_2

internal class WebsiteCancelButtonLabel(
    private val isWebContentLoading: X0_2
) : f5.c_2 {
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        invoke(o as j0_2, o1 as O.m_2, (o2 as Number).toInt())
        return Unit
    }

    fun invoke(buttonScope: j0_2, composer: O.m_2, flags: Int) {
        // Only flags whose bits under mask 0x51 equal exactly 0x10 consult D(); for example, 0x10
        // qualifies and 0x11 does not.
        if ((flags and 0x51) == 0x10 && (composer as O.q_2).D()) {
            composer.Q()
        } else {
            b3_2.b(if (MainScreenKt.`MainScreen$lambda$26`(isWebContentLoading)) "Cancel website import" else "Cancel", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070)
        }
    }
}
