/*
 * Acts as a deferred provider of IDocumentCacheRepository: it holds a Koin component, qualifier
 * and parameters, and resolves the instance only when called.
 */
package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.repository.IDocumentCacheRepository

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the document cache repository from the Koin container.
class InjectDocumentCacheRepository(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IDocumentCacheRepository {

    /**
     * Each call asks Koin again, and a null qualifier or null parameters are passed to get as they
     * are.
     */
    override fun invoke(): IDocumentCacheRepository =
        component.getKoin().get<IDocumentCacheRepository>(qualifier, parameters)
}
