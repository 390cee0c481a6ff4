/*
 * Passes the render result and voice key straight to recordRenderVerdict.
 */
package com.belbelio.app.service

internal suspend fun VocaPlaybackService.recordRenderVerdictOnce(
    result: RenderResult,
    voiceKey: String,
) {
    recordRenderVerdict(result, voiceKey)
}
