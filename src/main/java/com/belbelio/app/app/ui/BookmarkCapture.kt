/*
 * Maps a snapshot to a bookmark target: blank text gives Nothing, otherwise live PDF speech, then
 * a web URL, then plain text.
 */
package com.belbelio.app.app.ui

internal fun bookmarkTargetFor(snapshot: BookmarkSourceSnapshot): BookmarkTarget {
    if (snapshot.text.isBlank()) return BookmarkTarget.Nothing
    if (snapshot.isPdfLiveTtsActive && snapshot.hasPdfUri) return BookmarkTarget.Pdf
    snapshot.webUrl?.let { url ->
        return BookmarkTarget.Web(url = url, title = snapshot.webTitle?.takeIf { it.isNotBlank() } ?: "Web Page")
    }
    return BookmarkTarget.Text(snapshot.text)
}
