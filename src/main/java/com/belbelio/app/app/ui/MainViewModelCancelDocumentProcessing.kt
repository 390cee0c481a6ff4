/*
 * Clears the document and table of contents once the retiring PDF job has ended.
 */
package com.belbelio.app.app.ui

import kotlinx.coroutines.Job

internal suspend fun MainViewModel.cancelDocumentProcessingJob(
    retiringPdfJob: Job?,
    cancelGeneration: Long,
) {
    retiringPdfJob?.join()
    // A newer generation means another import started during the join, so its state is left alone.
    if (this.documentImportGeneration == cancelGeneration &&
        this.currentActivePdfUri == null
    ) {
        this.documentRepository.clearDocumentState()
        this._pdfTableOfContents.value = emptyList()
    }
}
