/*
 * Acts as a lazy provider of IDocumentProcessor, resolving it from the component's Koin container
 * with the stored qualifier and parameters only when invoked.
 */
package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.repository.IDocumentProcessor

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

// Resolves the document processor from the Koin container.
class InjectDocumentProcessor(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : () -> IDocumentProcessor {

    /**
     * Nothing is kept between calls, so every invocation repeats the lookup.
     */
    override fun invoke(): IDocumentProcessor =
        component.getKoin().get<IDocumentProcessor>(qualifier, parameters)
}
