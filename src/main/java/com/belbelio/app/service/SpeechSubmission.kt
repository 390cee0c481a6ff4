package com.belbelio.app.service

/** How the controller must hand one guarded sentence change to the speech engine. */
enum class SpeechSubmission {
    /** Nothing to submit to the engine. */
    NONE,

    /** Replace the queue: fresh sentence, play/resume, or a sentence that changed under narration. */
    FLUSH,

    /** Append the next sentence to the queue. */
    APPEND,

    /** The sentence moved to another item while narration was playing. */
    PAUSE_THEN_FLUSH,
}
