/*
 * On each true value, starts collecting processing status into the view model, and this emit stays
 * suspended for that collection; false is ignored.
 */
package com.belbelio.app.app.ui

import kotlinx.coroutines.flow.FlowCollector

class ProcessingEnabledCollector(
    private val model: MainViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(isEnabled: Boolean) {
        if (!isEnabled) return
        model.getCurrentDocumentStateUseCase.processingStatus.collect(ProcessingStatusCollector(model))
    }
}
