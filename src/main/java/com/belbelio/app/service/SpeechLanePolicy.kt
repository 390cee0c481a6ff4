package com.belbelio.app.service

/**
 * Per-session self-protection for the playback speech path. It answers one question: given
 * what this speech-engine instance has been doing, does the next submission use the rendered
 * lane or the live lane? Pure (no Android types) so the state machine is tested without an
 * engine or a renderer.
 *
 * **Slow-down** — a rendered call whose synthesis takes more than 1.5× its own audio duration
 * counts as slow. Two consecutive slow renders downgrade to the live lane for the rest of this
 * session; a slow render never changes the persisted verdict.
 *
 * **Failure** — consecutive render failures up to the limit downgrade to the live lane; a
 * session that has not proven the renderer good persists a bad verdict.
 */
internal class SpeechLanePolicy(persistedVerdict: Boolean?) {
    /** verdict === false → this session proves it first; a single failure is enough to stop. */
    private val retryingAfterLiveOnly = persistedVerdict == false

    /** True when a good verdict was persisted, or once this session measures a good render. */
    private var provenGood: Boolean = persistedVerdict == true

    private var slowStrikes = 0
    private var failureStrikes = 0
    private var liveOnly = false

    /**
     * A session retrying after a persisted live-only verdict stops on its first failure; otherwise
     * two consecutive failures are needed.
     */
    private val failureLimit = if (retryingAfterLiveOnly) 1 else FAILURE_STRIKE_LIMIT

    fun lane(): SpeechLane = if (liveOnly) SpeechLane.LIVE else SpeechLane.RENDERED

    /** Returns the verdict to persist when this session stops trusting the renderer, or null. */
    fun onRenderFailed(): Boolean? {
        failureStrikes++
        if (failureStrikes < failureLimit) return null
        liveOnly = true
        // Persists false only when the renderer was never proven good and no false verdict was
        // persisted already.
        return if (provenGood || retryingAfterLiveOnly) null else false
    }

    /** Returns the verdict to persist the moment a session proves the renderer good, or null. */
    fun onRenderSuccess(renderMs: Long, audioMs: Long, firstAfterClientInit: Boolean): Boolean? {
        // Any success clears failure strikes, so only consecutive failures count.
        failureStrikes = 0
        // The first render after client init is not judged for slowness.
        if (audioMs > 0 && renderMs > audioMs * SLOW_RENDER_RATIO && !firstAfterClientInit) {
            // Example: 1000 ms of audio taking 1600 ms exceeds the 1500 ms bound. liveOnly is
            // never cleared, so the downgrade holds for this instance.
            if (++slowStrikes >= SLOW_STRIKE_LIMIT) liveOnly = true
            return null
        }
        slowStrikes = 0
        // Returns true at most once per instance, and never after a downgrade.
        if (!provenGood && !liveOnly) {
            provenGood = true
            return true
        }
        return null
    }

    private companion object {
        const val SLOW_RENDER_RATIO = 1.5
        const val SLOW_STRIKE_LIMIT = 2
        const val FAILURE_STRIKE_LIMIT = 2
    }
}
