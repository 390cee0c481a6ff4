/*
 * Allows resuming a queued item for a bookmark only when both item ids are equal and non-null and
 * ContentRevision.matches accepts both revisions.
 */
package com.belbelio.app.domain.usecase

import com.belbelio.app.playback.ContentRevision

object BookmarkResumePolicy {
    fun canSelectQueuedItem(
        bookmarkItemId: String?,
        bookmarkRevision: String,
        queuedItemId: String?,
        queuedRevision: String,
    ): Boolean {
        if (bookmarkItemId == null || bookmarkItemId != queuedItemId) return false
        return ContentRevision.matches(bookmarkRevision, queuedRevision)
    }
}
