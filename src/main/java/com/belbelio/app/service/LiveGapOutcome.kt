package com.belbelio.app.service

// A live gap either measured or refused with the reason.
sealed interface LiveGapOutcome {
    data class Measured(val sample: LiveGapSample) : LiveGapOutcome
    /**
     * Only the first failed check's reason is carried.
     */
    data class Refused(val reason: LiveGapRefusal) : LiveGapOutcome
}
