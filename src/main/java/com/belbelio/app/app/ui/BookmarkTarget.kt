/*
 * Lists the outcomes bookmark capture can produce; only Web and Text carry data.
 */
package com.belbelio.app.app.ui

internal sealed interface BookmarkTarget {
    data object Nothing : BookmarkTarget
    data object Pdf : BookmarkTarget
    data class Web(val url: String, val title: String) : BookmarkTarget
    data class Text(val content: String) : BookmarkTarget
}
