/*
 * Stores each playback state's current URI in the view model. When
 * shouldClearReaderForAudioSelection judges the change from the previous URI to call for it, the
 * reader, PDF and web-import state is reset first.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.tts.domain.model.PlaybackState

class PlaybackStateHandler(
    private val model: MainViewModel
) {
    suspend operator fun invoke(state: PlaybackState) {
        val previousUri = model._currentMp3Uri.value
        if (shouldClearReaderForAudioSelection(previousUri?.toString(), state.currentUri?.toString())) {
            model._sourceWasDocument.value = false
            model._isPdfLiveTtsActive.value = false
            model.currentActivePdfUri = null
            model._pdfTableOfContents.value = emptyList()
            model._pdfPageLoadingProgress.value = null
            model._currentWebContent.value = null
            model._importedContentKind.value = ImportedContentKind.PLAIN_TEXT
            model._textWasPasted.value = false
            // While the source is being edited, its text, input and sentence timings are kept;
            // only the other fields reset.
            if (!model.isEditingSource) {
                model._fullDocumentText.value = ""
                model._userInputText.value = ""
                model.invalidateSentenceTimingParse()
                model._sentenceTimings.value = emptyList()
            }
        }
        // Written last because the check above reads the previous URI from this same field.
        model._currentMp3Uri.value = state.currentUri
    }
}
