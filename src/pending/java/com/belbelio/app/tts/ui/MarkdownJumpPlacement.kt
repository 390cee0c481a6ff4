/*
 * Pairs a request id with the follow target key it refers to.
 */
package com.belbelio.app.tts.ui

data class MarkdownJumpPlacement(
    val requestId: Int,
    val target: MarkdownFollowTargetKey,
)
