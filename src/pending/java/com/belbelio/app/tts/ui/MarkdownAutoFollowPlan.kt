/*
 * Holds whether anchoring is allowed and an optional completed jump placement.
 */
package com.belbelio.app.tts.ui

data class MarkdownAutoFollowPlan(
    val mayAnchor: Boolean,
    val completedPlacement: MarkdownJumpPlacement?,
)
