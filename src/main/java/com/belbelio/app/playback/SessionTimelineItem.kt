/*
 * One entry in a session timeline: its media id, title and optional subtitle.
 */
package com.belbelio.app.playback

data class SessionTimelineItem(
    val mediaId: String,
    val title: String,
    val subtitle: String?,
)
