/*
 * Holds one dragged queue item's media ID, its start index and its current target index.
 */
package com.belbelio.app.tts.ui

data class QueueDragSession(
    val mediaId: String,
    val originIndex: Int,
    val targetIndex: Int
)
