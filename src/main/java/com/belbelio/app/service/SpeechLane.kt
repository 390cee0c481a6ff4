package com.belbelio.app.service

/**
 * The two speech lanes: [RENDERED] plays audio that has been rendered ahead, [LIVE] speaks
 * immediately.
 */
internal enum class SpeechLane {
    /**
     * Used for immediate sound only when its audio is ready; otherwise [LIVE].
     */
    RENDERED,
    LIVE,
}
