/*
 * Defines the closed set of actions for the main UI, covering playback, text input, shared and
 * imported content, document paging and caching, bookmarks, and MP3 pairing and generation.
 * Actions without arguments are singletons, while actions that carry data are data classes, so two
 * instances with equal fields compare equal.
 */
package com.belbelio.app.app.ui

import android.net.Uri
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.model.Bookmark
import com.belbelio.app.domain.reader.NostrReference

/**
 * Because the class is sealed, every subtype is declared here. A when expression over MainAction
 * can therefore be exhaustive without an else branch, and adding a subtype breaks such expressions
 * until the new case is handled.
 */
sealed class MainAction {
    object TogglePlayback : MainAction()
    object StopPlayback : MainAction()
    data class SetTextAndPlay(val text: String) : MainAction()
    data class UpdateInputText(val text: String) : MainAction()
    /**
     * As a data object, its toString gives just its name, whereas the plain objects here print a
     * hashed identity.
     */
    data object SubmitInput : MainAction()
    data class ProcessSharedText(val text: String) : MainAction()
    data class ProcessSharedUrl(val url: String) : MainAction()
    data class ProcessSharedNostrReference(val reference: NostrReference) : MainAction()
    data class ProcessImportedText(
        val source: String,
        val displayName: String,
        val kind: ImportedContentKind
    ) : MainAction()
    object PreviousSentence : MainAction()
    object NextSentence : MainAction()
    data class UpdateText(val text: String) : MainAction()
    data class ProcessSelectedDocument(val uri: Uri) : MainAction()
    data class ProcessUri(val uri: Uri) : MainAction()
    object PreviousPage : MainAction()
    object NextPage : MainAction()
    /**
     * This class enforces no range on pageNumber.
     */
    data class JumpToPage(val pageNumber: Int) : MainAction()
    object TriggerDocumentPicker : MainAction()
    object ClearDocumentCache : MainAction()
    data class CancelBackgroundLoading(val cacheKey: String) : MainAction()
    object CancelPdfLoading : MainAction()
    object DismissPdfLoadingProgress : MainAction()
    object LoadBookmarks : MainAction()
    object SaveCurrentBookmark : MainAction()
    data class DeleteBookmark(val bookmark: Bookmark) : MainAction()
    data class ResumeFromBookmark(val bookmark: Bookmark) : MainAction()
    object ClearAllBookmarks : MainAction()
    object SelectMediaPair : MainAction()
    data class Mp3FileSelectedForPair(val uri: Uri) : MainAction()
    data class JsonFileSelectedForPair(val uri: Uri) : MainAction()
    object GenerateMp3 : MainAction()
    object CancelMp3Generation : MainAction()
    data class SeekMp3(val positionMs: Long) : MainAction()
}
