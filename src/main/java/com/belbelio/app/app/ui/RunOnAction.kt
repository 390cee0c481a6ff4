/*
 * Routes each MainAction to its handler in MainViewModel. A non-null content generation first
 * triggers a return to the reader. It is then forwarded to the handlers that load new content,
 * while playback, MP3, paging, sentence, bookmark and cache actions never see it.
 */
package com.belbelio.app.app.ui

suspend fun MainViewModel.runOnAction(contentGeneration: Long?, action: MainAction) {
    // Throws IllegalStateException when the generation is null, so every branch that calls it
    // expects the caller to supply one.
    suspend fun requireGeneration(): Long = checkNotNull(contentGeneration)
    // Emitted before dispatch for any action that arrives with a generation, including ones such
    // as TogglePlayback that then ignore it.
    if (contentGeneration != null) {
        _returnToReaderEvent.emit(Unit)
    }
    // Picker and URI document loads share one handler. They, UpdateText and UpdateInputText need
    // no generation, while shared text, Nostr references, imported text, shared URLs,
    // SetTextAndPlay and SubmitInput fail without one.
    when (action) {
        is MainAction.ProcessSelectedDocument -> handleLoadDocumentAndInitiateAudioProcessing(action.uri)
        is MainAction.ProcessUri -> handleLoadDocumentAndInitiateAudioProcessing(action.uri)
        is MainAction.ProcessSharedText -> handleSharedText(action.text, requireGeneration())
        is MainAction.ProcessSharedNostrReference -> handleSharedNostrReference(action.reference, requireGeneration())
        is MainAction.ProcessImportedText -> handleImportedText(action, requireGeneration())
        is MainAction.ProcessSharedUrl -> loadWebContent(action.url, contentGeneration = requireGeneration())
        is MainAction.UpdateText -> handleUpdateText(action.text)
        is MainAction.SetTextAndPlay -> handleSetTextAndPlay(action.text, importGeneration = requireGeneration())
        is MainAction.UpdateInputText -> handleUpdateInputText(action.text)
        MainAction.SubmitInput -> handleSubmitInput(requireGeneration())
        is MainAction.TriggerDocumentPicker -> handleTriggerDocumentPicker()
        MainAction.TogglePlayback -> handleTogglePlayback()
        MainAction.StopPlayback -> handleStopPlayback()
        MainAction.GenerateMp3 -> handleGenerateAndSaveMp3()
        MainAction.CancelMp3Generation -> handleCancelMp3Generation()
        is MainAction.SeekMp3 -> handleSeekMp3(action.positionMs)
        MainAction.NextPage -> handleNextPage()
        MainAction.PreviousPage -> handlePreviousPage()
        is MainAction.JumpToPage -> handleJumpToPage(action.pageNumber)
        MainAction.SelectMediaPair -> handleSelectMediaPair()
        is MainAction.Mp3FileSelectedForPair -> handleMp3FileSelectedForPair(action.uri)
        is MainAction.JsonFileSelectedForPair -> handleJsonFileSelectedForPair(action.uri)
        MainAction.NextSentence -> handleNextSentence()
        MainAction.PreviousSentence -> handlePreviousSentence()
        MainAction.LoadBookmarks -> handleLoadBookmarks()
        MainAction.SaveCurrentBookmark -> handleSaveCurrentBookmark()
        is MainAction.ResumeFromBookmark -> handleResumeFromBookmark(action.bookmark)
        is MainAction.DeleteBookmark -> handleDeleteBookmark(action.bookmark)
        MainAction.ClearAllBookmarks -> handleClearAllBookmarks()
        is MainAction.CancelBackgroundLoading -> handleCancelBackgroundLoading(action.cacheKey)
        MainAction.CancelPdfLoading -> handleCancelPdfLoading()
        // Handled inline by setting the progress state to null instead of going through a handler.
        MainAction.DismissPdfLoadingProgress -> _pdfPageLoadingProgress.value = null
        MainAction.ClearDocumentCache -> handleClearDocumentCache()
    }
}
