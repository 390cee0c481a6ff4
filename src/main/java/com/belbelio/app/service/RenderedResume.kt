package com.belbelio.app.service

/**
 * Where a rendered sentence's playback should resume.
 */
internal enum class RenderedResume {
    /** Continue within this sentence. */
    CONTINUE,
    /** Restart the sentence instead of seeking. */
    RESTART,
}
