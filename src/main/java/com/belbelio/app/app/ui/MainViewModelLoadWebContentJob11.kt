/*
 * Resets state for new web content, then flags the web load and the text-extraction phase.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import d2.e_2

internal suspend fun MainViewModel.loadWebContentJob(contentGeneration: Long?) {
        resetStateForNewContent(true)
        // If ingressIsCurrent rejects this generation, the method stops after the reset and sets
        // no loading flags.
        if (!ingressIsCurrent(contentGeneration)) return
        // Immediately set the web loading flag to true.
        _isWebContentLoading.value = true
        _sourceWasDocument.value = false
        _processingStatus.value = PdfProcessingStatus.EXTRACTING_TEXT
        e_2.q()

}
