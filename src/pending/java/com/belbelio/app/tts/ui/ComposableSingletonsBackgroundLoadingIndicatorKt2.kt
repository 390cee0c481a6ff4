/*
 * Renders a sample BackgroundLoadingIndicator with two fixed document entries and a callback that
 * ignores its String.
 */
package com.belbelio.app.tts.ui

internal object `ComposableSingletons$BackgroundLoadingIndicatorKt$2` : Function2<O.m_2, Int, Unit> {

    override fun invoke(composer: O.m_2, changed: Int) {
        // Skip when nothing changed since the last composition
        if ((changed and 0xb) == 2) {
            val composerImpl = composer as O.q_2
            if (composerImpl.D()) {
                composerImpl.Q()
                return
            }
        }
        // Each entry maps a document key to a pair of Ints, for example pdf_document1 to (15, 50).
        // mapOf keeps this insertion order, and a repeated key would keep only its last pair.
        val pairs = arrayOf(
            Pair("pdf_document1", Pair(15, 50)),
            Pair("pdf_document2", Pair(8, 25))
        )
        BackgroundLoadingIndicator(mapOf(*pairs), { _: String -> }, null, composer, 48, 4)
    }
}
