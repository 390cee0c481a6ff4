/*
 * Projects each TTS service state onto the view model's reader fields. Ownership is resolved first
 * from the incoming item id and the model's owned, expected and handoff ids. After that, a stale
 * reader is cleared, service text and timings are copied in when allowed, and the highlight is set
 * or cleared. The projected id and text and the handoff flag persist in the model, so each call
 * depends on what earlier calls left.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.tts.domain.model.TTSState
import logging.LogTree

class TtsStateProjector(
    private val model: MainViewModel
) {
    suspend operator fun invoke(ttsState: TTSState) {
        val ownership = resolveProjectionOwnership(
            ttsState.currentItemId,
            model.locallyOwnedItemId,
            model.awaitingLocalProjection,
            model.expectedLocalItemId,
            model.handoffPredecessorItemId
        )
        model.locallyOwnedItemId = ownership.ownedItemId
        model.awaitingLocalProjection = ownership.awaiting
        // A non-null item accepted while a local projection is awaited invalidates the handoff
        // source; an owned projection consumes this flag further down.
        if (model.awaitingLocalProjection && !ownership.ignoreIncoming && ttsState.currentItemId != null) {
            model.handoffSourceInvalidated = true
        }
        if (!ownership.awaiting) model.expectedLocalItemId = null
        if (ownership.ignoreIncoming) return

        val ownsIncomingProjection = ownership.ownsIncoming
        // Captured before the stale reset below overwrites projectedTtsItemId, so the presentation
        // check sees the item shown before this state.
        val previousProjectedItemId = model.projectedTtsItemId
        // Stores the new item id with empty text, which the projection check below then receives
        // as the reader's state.
        if (!model.isEditingSource &&
            !ownsIncomingProjection &&
            readerShowsStaleItem(ttsState.currentItemId, model.projectedTtsItemId)
        ) {
            model._fullDocumentText.value = ""
            model._userInputText.value = ""
            model._highlightedSentenceId.value = null
            model.invalidateSentenceTimingParse()
            model._sentenceTimings.value = emptyList()
            model.projectedTtsItemId = ttsState.currentItemId
            model.projectedTtsText = ""
        }
        if (shouldProjectServiceText(
                model.isEditingSource,
                ttsState.currentItemId,
                ttsState.currentText,
                model.projectedTtsItemId,
                model.projectedTtsText
            )
        ) {
            // Nulling the MP3 URI here means the highlight check below is told no MP3 is set.
            model._currentMp3Uri.value = null
            // An item arriving while the reader's own item is awaited leaves that item's state.
            if (!ownsIncomingProjection && !ownership.awaiting &&
                shouldClearReaderPresentation(
                    model._fullDocumentText.value,
                    ttsState.currentItemId!!,
                    ttsState.currentText,
                    previousProjectedItemId
                )
            ) {
                model._sourceWasDocument.value = false
                model._isPdfLiveTtsActive.value = false
                model.currentActivePdfUri = null
                model._pdfTableOfContents.value = emptyList()
                model._pdfPageLoadingProgress.value = null
                model._currentWebContent.value = null
                model._importedContentKind.value = ImportedContentKind.PLAIN_TEXT
                model._textWasPasted.value = false
            }
            model._fullDocumentText.value = ttsState.currentText
            // User input is overwritten only for items the reader does not own; an owned item's
            // input stays unchanged.
            if (!ownsIncomingProjection) {
                model._userInputText.value = ttsState.currentText
            }
            model.updateSentenceTimingsFromText(ttsState.currentText)
            model.projectedTtsItemId = ttsState.currentItemId
            model.projectedTtsText = ttsState.currentText
            // A foreign item restores its reader source on every projection, while an owned item
            // does so only once after a handoff invalidation, clearing the flag.
            if (!ownsIncomingProjection) {
                model.restoreReaderSourceFor(ttsState.currentItemId!!)
            } else if (model.handoffSourceInvalidated) {
                model.handoffSourceInvalidated = false
                model.restoreReaderSourceFor(ttsState.currentItemId!!)
            }
        }

        if (shouldApplyServiceHighlight(model.isEditingSource, model._currentMp3Uri.value != null)) {
            // A sentence index of 3 becomes highlight id "3". A value of -1 clears the highlight,
            // and the write is skipped when none is set.
            if (ttsState.currentSentenceIndex != -1) {
                model._highlightedSentenceId.value = ttsState.currentSentenceIndex.toString()
                LogTree.debug()
            } else if (model._highlightedSentenceId.value != null) {
                model._highlightedSentenceId.value = null
                LogTree.debug()
            }
        }
        // This branch only logs and changes no model state.
        if (model._isPdfLiveTtsActive.value == true &&
            model.currentActivePdfUri != null &&
            ttsState.isPaused &&
            ttsState.currentSentenceIndex != -1
        ) {
            LogTree.debug()
        }
    }
}
