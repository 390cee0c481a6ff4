/*
 * Lets the application class start Koin under Robolectric. For each of three modules, it then
 * resolves every definition under its primary type and each bound type, with the definition's
 * qualifier. Any unresolvable dependency makes get throw and fails the test.
 */
package com.belbelio.app.app.di

import com.belbelio.app.app.VocaApplication
import com.belbelio.app.di.bookmarkModule
import com.belbelio.app.tts.di.ttsModule
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** VocaApplication starts Koin; every type each module declares (primary and bound) resolves. */
@RunWith(RobolectricTestRunner::class)
@Config(application = VocaApplication::class)
class KoinGraphTest {
    /**
     * Stops the Koin context the application started, so the next test's startup can start a new
     * one.
     */
    @After
    fun stop() = stopKoin()

    /**
     * Module mappings and bean definitions are internal Koin API.
     */
    @OptIn(KoinInternalApi::class)
    @Test
    fun everyDefinitionResolves() {
        val koin = GlobalContext.get()
        for (module in listOf(appModule, bookmarkModule, ttsModule)) {
            // Several mapping keys can point at one definition (its primary and bound types), so
            // distinct visits each definition once.
            val definitions = module.mappings.values.map { it.beanDefinition }.distinct()
            assertTrue(definitions.isNotEmpty())
            for (definition in definitions) {
                for (type in listOf(definition.primaryType) + definition.secondaryTypes) {
                    // The instance is discarded; building it is the check.
                    koin.get<Any>(type, definition.qualifier)
                }
            }
        }
    }
}
