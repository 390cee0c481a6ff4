/*
 * When enabled, projects every TTS state into the view model; collectLatest cancels a projection
 * that is still running as soon as a newer state arrives.
 */
package com.belbelio.app.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest

class TtsEnabledCollector(
    private val model: MainViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(isEnabled: Boolean) {
        if (isEnabled) {
            model.ttsRepository.ttsStateFlow.collectLatest { TtsStateProjector(model).invoke(it) }
        }
    }
}
