package com.belbelio.app.service

// Why a live gap was not measured.
enum class LiveGapRefusal {
    /**
     * Declared in the order liveGapOutcomeOf checks them.
     */
    NO_OPENER, OPENER_NEVER_COMPLETED, DIFFERENT_DOCUMENT, NOT_THE_NEXT_SENTENCE,
    ENGINE_FLUSHED, RENDER_FINISHED_IN_GAP, SPEED_CHANGED, VOICE_CHANGED,
    OPENER_HAD_SILENT_TAIL, NOTHING_LEFT_AFTER_HANDOVER,
}
