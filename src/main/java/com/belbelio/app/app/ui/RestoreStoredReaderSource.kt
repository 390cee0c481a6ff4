/*
 * Reloads a queue item's stored source text and content kind into the input state. It returns
 * silently when nothing usable is stored.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.playback.ReaderSourceProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainViewModel.restoreStoredReaderSource(itemId: String) {
    val stored = ReaderSourceProvider.read(itemId) ?: return
    if (stored.source.isBlank()) return
    // An unrecognised kind name makes valueOf throw, which ends the restore.
    val kind = runCatching { ImportedContentKind.valueOf(stored.kind) }.getOrNull() ?: return
    withContext(Dispatchers.Main) {
        // Checked on the main thread just before writing, so a change of projected item or an edit
        // in progress keeps the current text.
        if (projectedTtsItemId != itemId || isEditingSource) return@withContext
        _userInputText.value = stored.source
        _importedContentKind.value = kind
        locallyOwnedItemId = itemId
    }
}
