package com.belbelio.app.service

import android.media.AudioManager

/**
 * Pure transitions for Android audio-focus callbacks.
 *
 * A manual pause clears [resumeOnGain] so a later transient-focus return cannot start playback
 * the user deliberately stopped.
 */
class AudioFocusRecovery {
    private var resumeOnGain = false

    /** Record a user-initiated pause or stop command. */
    fun onManualPlaybackCommand() {
        resumeOnGain = false
    }

    /**
     * Classify an [AudioManager] focus callback and update the pending auto-resume flag.
     *
     * [isPlaying] must be the engine state observed before applying [focusChange]. It prevents
     * unrelated events from marking recovery pending or pausing an already-paused service.
     */
    fun onFocusChange(focusChange: Int, isPlaying: Boolean): FocusAction {
        return when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss cancels any pending resume, even one set by an earlier
                // transient loss.
                resumeOnGain = false
                if (isPlaying) FocusAction.PAUSE else FocusAction.NONE
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // The OR keeps a resume pending when a second transient loss arrives after the
                // first has already paused playback.
                resumeOnGain = resumeOnGain || isPlaying
                if (isPlaying) FocusAction.PAUSE else FocusAction.NONE
            }

            // Ducking neither pauses playback nor changes the pending flag.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> FocusAction.NONE

            AudioManager.AUDIOFOCUS_GAIN -> {
                // The flag is consumed here, so one pending resume yields exactly one RESUME.
                val shouldResume = resumeOnGain
                resumeOnGain = false
                if (shouldResume) FocusAction.RESUME else FocusAction.NONE
            }

            else -> FocusAction.NONE
        }
    }
}
