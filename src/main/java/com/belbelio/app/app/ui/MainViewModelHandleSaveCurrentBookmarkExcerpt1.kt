/*
 * Builds a bookmark excerpt from the current text and its published sentence ranges, starting at
 * the snapshot's safeSentenceIndex.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.handler.bookmarkExcerpt
import com.belbelio.app.tts.domain.model.TextRange

internal suspend fun MainViewModel.handleSaveCurrentBookmarkExcerpt(
    currentText: String,
    publishedRanges: List<TextRange>?,
    snapshot: BookmarkSourceSnapshot
): String = bookmarkExcerpt(
    currentText,
    publishedRanges,
    snapshot.safeSentenceIndex
)
