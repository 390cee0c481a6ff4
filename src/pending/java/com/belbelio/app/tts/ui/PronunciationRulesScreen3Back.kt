/*
 * Holds the back callback and acts as a function of a composer and a change mask, passing the
 * callback with a lambda from ComposableSingletons to M.k0_2.h.
 */
package com.belbelio.app.tts.ui

import O.m_2
import O.q_2
import kotlin.Unit
import kotlin.jvm.functions.Function2

internal class PronunciationRulesScreen3Back(
    private val onBack: () -> Unit,
) : Function2<m_2?, Int, Unit> {
    override fun invoke(composer: m_2?, changed: Int) {
        // Example: changed 2 or 6 masked with 0xb gives 2, so D() is checked; if it returns true,
        // Q() is called and h is not reached.
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        M.k0_2.h(
            onBack,
            null,
            false,
            null,
            null,
            `ComposableSingletons$ReaderToolsScreensKt`.INSTANCE.`getLambda_2$app_release`(),
            composer,
            196608,
            30
        )
    }
}
