/*
 * Supplies an Android Context on demand: each call looks it up in the component's Koin container
 * with the stored qualifier and parameters.
 */
package com.belbelio.app.tts.data.repository

import android.content.Context

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the Android context from the Koin container.
class InjectContext(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> Context {

    /**
     * Nothing is cached here, so every call makes a fresh lookup.
     */
    override fun invoke(): Context =
        component.getKoin().get<Context>(qualifier, parameters)
}
