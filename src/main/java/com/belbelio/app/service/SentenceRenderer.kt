/*
 * Renders sentences to WAV files with one Android TextToSpeech client, driven by a single worker
 * coroutine that takes urgent requests before background ones. request() checks for refusal, a
 * cache hit, the failure brake and a suppressed engine. It then either joins a pending request
 * with the same key or queues a new one and wakes the worker. The worker runs perform(), which
 * synthesizes to a temp WAV, measures its speech, builds a word timeline and commits the result to
 * the cache, and then routes the outcome through renderDisposition. hold() and release() pause the
 * worker and fail urgent work, and shutdown() fails every pending request as a non-fresh failure.
 */
package com.belbelio.app.service

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.playback.SpeechPace
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import logging.DebugTrace
import java.util.ArrayDeque
import java.util.Collections

/** Internal silence inside a clip, excluding silences touching its start or end. */
internal fun internalSilenceMs(analysis: WavSpeechAnalysis.Analysis): Long =
    analysis.silences.filter { it.startMs > 0L && it.endMs < analysis.totalMs }.sumOf { it.durationMs }

/** Whether this result is evidence of a fresh render attempt. */
internal fun RenderResult.isFreshAttemptEvidence(): Boolean = when (this) {
    is RenderResult.Rendered -> sentence.renderMs > 0L
    is RenderResult.Failed -> fresh
    is RenderResult.Refused -> false
}

/**
 * Decides how a returned render outcome is routed: an unrendered outcome
 * after an external stop is requeued when a retry is wanted and dropped
 * otherwise; everything else is delivered.
 */
internal fun renderDisposition(
    externallyStopped: Boolean,
    rendered: Boolean,
    retryWanted: Boolean,
): RenderDisposition =
    if (!externallyStopped || rendered) RenderDisposition.DELIVER
    else if (retryWanted) RenderDisposition.REQUEUE
    else RenderDisposition.DROP

/**
 * Sentence render worker.
 *
 * One worker owns a single system TextToSpeech client. It serves the urgent
 * queue strictly before the background queue. A hold stops inflight
 * synthesis, after which the worker stays paused until every holder
 * releases.
 *
 * Failed keys enter an LRU brake. Wavs are committed to the cache only after
 * decode, timing and the playable-clip gate pass.
 */
internal class SentenceRenderer(
    private val context: Context,
    private val scope: CoroutineScope,
    private val cache: RenderCache,
    private val renderDispatcher: CoroutineDispatcher = Dispatchers.Default,
    private val clientProvider: (suspend (engine: String?) -> TextToSpeech?)? = null,
) {
    /**
     * One pending render job. Every caller asking for the same key shares it through join, and the
     * worker or hold/shutdown resolve it through deliver.
     */
    class Request(
        val key: String,
        val engine: String?,
        val voice: Voice?,
        val speed: Float,
        val spoken: String,
        val expectedMs: Long,
        val voiceKey: String?,
        urgent: Boolean,
    ) {
        /**
         * Holds the cancel flag and the done deferred for this job; hold, shutdown and
         * stopInflightSynthesisLocked cancel it.
         */
        val attempt = RenderAttempt()

        /**
         * Mutable because an urgent joiner promotes a background job. The worker reads it after
         * perform to choose between requeue and drop.
         */
        @Volatile
        var urgent: Boolean = urgent
        private val completion = RenderCompletion()

        val cancelled: Boolean get() = attempt.cancelled

        fun complete(result: RenderResult): List<(RenderResult) -> Unit>? = completion.complete(result)

        /**
         * request() treats a non-null return as an already finished job and hands it to the caller
         * at once; null means the callback was attached and the caller waits.
         */
        fun join(callback: ((RenderResult) -> Unit)?): RenderResult? = completion.join(callback)
    }

    /**
     * Guards the queues, holders, inflight, externalStopRequested, both engine sets and the
     * tts/ttsEngine pair.
     */
    private val lock = Any()
    private val urgentQueue = ArrayDeque<Request>()
    private val backgroundQueue = ArrayDeque<Request>()
    private val holders = mutableSetOf<String>()
    /**
     * Conflated, so many wake signals sent while the worker is busy collapse into one extra loop
     * pass; the worker rechecks the queues on every pass.
     */
    private val wake = Channel<Unit>(Channel.CONFLATED)
    /**
     * Set when the worker polls a job and cleared after perform returns, both under lock, so hold
     * and request can find the running job.
     */
    private var inflight: Request? = null
    /**
     * Set by stopInflightSynthesisLocked and read-and-reset by the worker, telling routing that
     * the outcome followed a hold rather than the engine.
     */
    private var externalStopRequested = false
    /** Engines that timed out or were preempted; further requests for them
     *  fail at once, for preempted ones until the last holder releases. */
    private val suppressedEngines = mutableSetOf<String?>()
    /** Engines suppressed only because a hold preempted them. */
    private val preemptedEngines = mutableSetOf<String?>()
    /**
     * Reused by clientFor only while ttsEngine matches the requested engine.
     */
    private var tts: TextToSpeech? = null
    private var ttsEngine: String? = null
    /**
     * client.stop() calls and the final client shutdown are passed through this queue rather than
     * made directly.
     */
    private val stopQueue = RenderStopQueue()
    /**
     * Makes each utterance id unique, so a late callback carrying an earlier attempt's id does not
     * complete the current attempt.
     */
    private var attemptSequence = 0L

    /** Set when [clientFor] creates a client, consumed by the next attempt
     *  in perform(). */
    @Volatile private var clientJustCreated = false

    /** Optional evidence hooks; exceptions thrown by them are logged and
     *  ignored. */
    @Volatile var onAttemptResult: ((RenderResult, voiceKey: String?) -> Unit)? = null
    /**
     * Receives spoken text, speed, timing, internal silence ms and voiceKey, and is called only
     * after a successful cache commit.
     */
    @Volatile var onFreshRender: ((String, Float, RenderedTiming, Long, String?) -> Unit)? = null

    /** Keys whose render failed, LRU-bounded, so they are not retried. */
    private val failed = object : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        // The map is access-ordered (third argument true). When a put takes the size past
        // FAILURE_MEMORY (24), the least recently accessed key is evicted and becomes renderable
        // again.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean =
            size > FAILURE_MEMORY
    }

    // Serializes client creation.
    private val clientMutex = Mutex()

    /**
     * Serializes every render. While any holder exists it takes nothing; otherwise it takes the
     * head of the urgent queue, else the background queue, and marks it inflight within the same
     * lock.
     */
    private val worker = scope.launch(renderDispatcher) {
        while (isActive && !isShutdown) {
            val request = synchronized(lock) {
                if (holders.isNotEmpty()) null
                else (urgentQueue.pollFirst() ?: backgroundQueue.pollFirst())?.also { inflight = it }
            }
            if (request == null) {
                // Suspends until request, release or shutdown sends on wake.
                wake.receive()
                continue
            }

            // A non-cancellation exception becomes a null outcome, which DELIVER turns into a
            // fresh failure. Cancellation is rethrown so that worker.cancel() ends the loop.
            val outcome = runCatching { perform(request) }.getOrElse {
                if (it is CancellationException) throw it
                DebugTrace.renderFailed()
                null
            }
            // Clearing inflight and consuming the stop flag together means a hold arriving
            // afterwards cannot mark this finished job as stopped.
            val stoppedExternally = synchronized(lock) {
                inflight = null
                externalStopRequested.also { externalStopRequested = false }
            }

            // A Rendered outcome is always delivered, even after a stop. A stopped job without one
            // is requeued when it is urgent, uncancelled and the renderer is not shut down;
            // otherwise it is dropped as a non-fresh failure.
            when (renderDisposition(
                stoppedExternally,
                outcome is RenderResult.Rendered,
                request.urgent && !request.cancelled && !isShutdown
            )) {
                RenderDisposition.DELIVER -> {
                    // A null outcome counts as a fresh failure. Only fresh failures enter the
                    // brake, so keys that failed through cancellation or suppression can be
                    // requested again.
                    val result = outcome ?: RenderResult.Failed(fresh = true)
                    if (result is RenderResult.Failed && result.fresh) {
                        synchronized(failed) { failed[request.key] = true }
                    }
                    // Cache hits (renderMs 0), refusals and non-fresh failures are not reported to
                    // onAttemptResult.
                    if (result.isFreshAttemptEvidence()) {
                        try {
                            onAttemptResult?.invoke(result, request.voiceKey)
                        } catch (e: Throwable) {
                            DebugTrace.callbackFailed()
                        }
                    }
                    deliver(request, result)
                }
                // Appended to the back of the urgent queue; the worker polls it again only after
                // the last holder releases.
                RenderDisposition.REQUEUE -> synchronized(lock) { urgentQueue.addLast(request) }
                RenderDisposition.DROP -> deliver(request, RenderResult.Failed(fresh = false))
            }
        }
    }

    @Volatile
    private var isShutdown = false

    /**
     * Returns the cached client when it was built for the same engine. Otherwise it shuts down the
     * old client and builds a new one, waiting up to INIT_TIMEOUT_MS (6 s) for the init callback.
     * The mutex stops warmUp and the worker from building two clients at once. A client that fails
     * init, times out or finishes after shutdown is shut down, and null is returned.
     */
    private suspend fun clientFor(engine: String?): TextToSpeech? = clientMutex.withLock {
        if (isShutdown) return@withLock null
        val current = synchronized(lock) { tts.takeIf { ttsEngine == engine } }
        if (current != null) return@withLock current
        val stale = synchronized(lock) {
            val previous = tts
            tts = null
            ttsEngine = null
            previous
        }
        stale?.shutdown()
        val init = CompletableDeferred<Boolean>()
        val created = withContext(Dispatchers.Main) {
            // The init listener completes init with true only for SUCCESS; any other status or no
            // callback leaves ok false.
            TextToSpeech(context, { status -> init.complete(status == TextToSpeech.SUCCESS) }, engine)
        }
        val ok = withTimeoutOrNull(INIT_TIMEOUT_MS) { init.await() } ?: false
        // Shutdown is rechecked under lock, so a client whose init finishes after shutdown() is
        // shut down here instead of being stored with no one left to tear it down.
        val accepted = ok && synchronized(lock) {
            if (isShutdown) false
            else {
                tts = created
                ttsEngine = engine
                true
            }
        }
        if (!ok || !accepted) {
            created.shutdown()
            null
        } else {
            // Consumed by the next perform() attempt, which may be a later one when warmUp created
            // the client.
            clientJustCreated = true
            created
        }
    }

    /**
     * Completes the job and runs each callback that complete returns on the calling thread. A
     * throwing callback is logged and the rest still run.
     */
    private fun deliver(request: Request, result: RenderResult) {
        request.complete(result)?.forEach { callback ->
            try {
                callback(result)
            } catch (e: Throwable) {
                DebugTrace.callbackFailed()
            }
        }
    }

    /**
     * Converts engine frame offsets to milliseconds: frame 11025 at 22050 Hz gives 500 ms. Null
     * for no ranges makes SentenceTimeline estimate from silences instead.
     */
    private fun engineWordsFrom(ranges: List<Pair<IntRange, Long>>, sampleRate: Int): List<EstimatedWord>? {
        if (ranges.isEmpty() || sampleRate <= 0) return null
        return ranges.map { EstimatedWord(it.first, it.second * 1000 / sampleRate) }
    }

    /**
     * Example: a clamped speed of 1.0 gives 120 ms, while 2.0 gives 60 ms, which is raised to the
     * 70 ms minimum.
     */
    private fun internalSilenceFloorMs(speed: Float): Int {
        val floor = (BASE_INTERNAL_SILENCE_MS / SpeechPace.clampSpeed(speed)).toInt()
        if (floor < MIN_INTERNAL_SILENCE_FLOOR_MS) return MIN_INTERNAL_SILENCE_FLOOR_MS
        return floor
    }

    private fun refusalFor(spoken: String): RenderRefusal? {
        if (spoken.isBlank()) return RenderRefusal.BLANK
        // Text longer than the platform's maximum synthesis input is refused before any engine
        // work.
        if (spoken.length > TextToSpeech.getMaxSpeechInputLength()) return RenderRefusal.TOO_LONG
        return null
    }

    // Caller holds [lock].
    private fun stopInflightSynthesisLocked(): Request? {
        val current = inflight
        if (current == null || current.cancelled) return null
        externalStopRequested = true
        current.attempt.cancel()
        if (suppressedEngines.add(current.engine)) preemptedEngines.add(current.engine)
        VocaDiagnostics.log("render_preempted")
        val client = tts
        if (client != null) {
            stopQueue.stop { client.stop() }
        }
        return current
    }

    /**
     * Twice the expected time, clamped to 8–45 s: 3000 ms gives 8000, 10000 gives 20000 and 30000
     * gives 45000.
     */
    private fun timeoutFor(expectedMs: Long): Long = (expectedMs * 2).coerceIn(MIN_TIMEOUT_MS, MAX_TIMEOUT_MS)

    /**
     * Pauses the worker while [owner] holds it: stops inflight synthesis and
     * fails the queued urgent requests. Failures are delivered outside the
     * lock.
     */
    fun hold(owner: String) {
        val preempted = mutableListOf<Request>()
        synchronized(lock) {
            holders.add(owner)
            stopInflightSynthesisLocked()?.let { preempted.add(it) }
            // Only urgent jobs are failed; background jobs stay queued and run after release.
            while (urgentQueue.isNotEmpty()) {
                val pending = urgentQueue.removeFirst()
                pending.attempt.cancel()
                preempted.add(pending)
            }
        }
        // Delivered after leaving lock, so callbacks never run while lock is held.
        preempted.forEach { deliver(it, RenderResult.Failed(fresh = false)) }
    }

    /**
     * When the last holder leaves, engines suppressed only by preemption become usable again,
     * while timeout suppressions stay. The wake lets the worker resume queued work.
     */
    fun release(owner: String) {
        synchronized(lock) {
            holders.remove(owner)
            if (holders.isEmpty()) {
                suppressedEngines.removeAll(preemptedEngines)
                preemptedEngines.clear()
            }
        }
        wake.trySend(Unit)
    }

    /**
     * Enqueue a render. Returns true when a request was queued or joined a
     * pending one (false for cache hits, refusals and already-failed keys —
     * the caller then reads the outcome via [ready] or the supplied callback).
     */
    fun request(
        engine: String?,
        voice: Voice?,
        speed: Float,
        spoken: String,
        expectedMs: Long,
        voiceKey: String?,
        urgent: Boolean,
        onResult: ((RenderResult) -> Unit)?,
    ): Boolean {
        if (isShutdown) return false
        // Refusals and the early exits below are reported only through onResult, so with a null
        // callback the caller learns nothing from them.
        refusalFor(spoken)?.let { onResult?.invoke(RenderResult.Refused(it)); return false }
        val key = key(engine, voice, speed, spoken)
        cache.lookup(key)?.let {
            // A cache hit is reported with renderMs 0 and firstAfterClientInit false.
            onResult?.invoke(RenderResult.Rendered(RenderedSentence(key, cache.entryFor(key).wav, it, 0L, false)))
            return false
        }
        if (synchronized(failed) { failed.containsKey(key) }) {
            onResult?.invoke(RenderResult.Failed(fresh = false))
            return false
        }
        var immediate: RenderResult? = null
        var created = false
        synchronized(lock) {
            val suppressed = engine in suppressedEngines
            // Background requests are still accepted while held; only urgent ones are refused.
            if (isShutdown || suppressed || (urgent && holders.isNotEmpty())) {
                // Refused while shut down, for a suppressed engine, or for
                // urgent work while the worker is held.
                immediate = RenderResult.Failed(fresh = false)
            } else {
                // Dedup by key checks the inflight job, then the urgent queue, then the background
                // queue.
                val existing = inflight?.takeIf { it.key == key }
                    ?: urgentQueue.firstOrNull { it.key == key }
                    ?: backgroundQueue.firstOrNull { it.key == key }
                if (existing != null) {
                    immediate = existing.join(onResult)
                    if (immediate == null) created = true
                    // An urgent joiner of a background job must not wait
                    // behind unrelated background work.
                    if (immediate == null && urgent && !existing.urgent) {
                        existing.urgent = true
                        // remove fails for an inflight job, so only its flag changes, which makes
                        // it eligible for requeue after an external stop.
                        if (backgroundQueue.remove(existing)) urgentQueue.addLast(existing)
                    }
                } else {
                    val request = Request(key, engine, voice, speed, spoken, expectedMs, voiceKey, urgent)
                    request.join(onResult)
                    if (urgent) urgentQueue.addLast(request) else backgroundQueue.addLast(request)
                    created = true
                }
            }
        }
        // Immediate results and the wake signal happen outside lock.
        immediate?.let { onResult?.invoke(it) }
        if (created) wake.trySend(Unit)
        return created
    }

    /**
     * A background render with no callback: success only fills the cache.
     */
    fun prefetch(engine: String?, voice: Voice?, speed: Float, spoken: String, expectedMs: Long, voiceKey: String?): Boolean =
        request(engine, voice, speed, spoken, expectedMs, voiceKey, urgent = false, onResult = null)

    /**
     * The voice takes part in the key only by its name.
     */
    fun key(engine: String?, voice: Voice?, speed: Float, spoken: String): String =
        cache.key(engine, voice?.name, speed, spoken)

    fun isReady(engine: String?, voice: Voice?, speed: Float, spoken: String): Boolean =
        cache.lookup(key(engine, voice, speed, spoken)) != null

    /**
     * Builds the sentence from the cache with renderMs 0 and firstAfterClientInit false; null when
     * the key is not cached.
     */
    fun ready(engine: String?, voice: Voice?, speed: Float, spoken: String): RenderedSentence? {
        val key = key(engine, voice, speed, spoken)
        val timing = cache.lookup(key) ?: return null
        return RenderedSentence(key, cache.entryFor(key).wav, timing, 0L, false)
    }

    /** Pins the given keys in the cache. */
    fun pin(keys: Set<String>) = cache.pin(keys)

    /**
     * Stops the worker, fails every pending request and shuts the client
     * down through the stop queue.
     */
    fun shutdown() {
        if (isShutdown) return
        // Set first so that request(), clientFor, warmUp and the worker loop refuse new work.
        isShutdown = true
        worker.cancel()
        wake.trySend(Unit)
        val torn: TextToSpeech?
        val drained = mutableListOf<Request>()
        synchronized(lock) {
            torn = tts
            tts = null
            ttsEngine = null
            // The inflight job is cancelled and failed together with every queued job, outside
            // lock.
            inflight?.let {
                it.attempt.cancel()
                drained.add(it)
            }
            drained.addAll(urgentQueue)
            drained.addAll(backgroundQueue)
            inflight = null
            urgentQueue.clear()
            backgroundQueue.clear()
        }
        drained.forEach { deliver(it, RenderResult.Failed(fresh = false)) }
        // torn is null when no client was ever stored.
        stopQueue.close { torn?.shutdown() }
    }

    /**
     * Creates the TextToSpeech client ahead of need, so a later render only
     * waits for synthesis rather than engine boot. Ignored after [shutdown].
     */
    fun warmUp(engine: String?) {
        if (isShutdown) return
        scope.launch(Dispatchers.Default) { clientFor(engine) }
    }

    /**
     * Cheap exits come first: a cache hit, a cancelled job or a suppressed engine returns without
     * synthesis. It then synthesizes to a temp WAV, waits for the listener, checks size and speech
     * ratio, builds the timeline and commits. Fresh failures mark engine or output faults;
     * non-fresh ones mark cancellation or suppression.
     */
    private suspend fun perform(request: Request): RenderResult {
        cache.lookup(request.key)?.let {
            return RenderResult.Rendered(RenderedSentence(request.key, cache.entryFor(request.key).wav, it, 0L, false))
        }
        if (request.cancelled) return RenderResult.Failed(fresh = false)
        if (synchronized(lock) { request.engine in suppressedEngines }) {
            return RenderResult.Failed(fresh = false)
        }
        val client = (if (clientProvider != null) clientProvider.invoke(request.engine) else clientFor(request.engine))
            ?: return RenderResult.Failed(fresh = true)
        if (request.cancelled) return RenderResult.Failed(fresh = false)

        // Attribute a fresh client creation to this attempt.
        val createdFresh = clientJustCreated
        // Clearing it means only the first attempt after a client creation reports
        // firstAfterClientInit.
        clientJustCreated = false

        // A voice the client rejects is ignored, and synthesis goes on with the client's current
        // voice.
        request.voice?.let { runCatching { client.setVoice(it) } }
        client.setSpeechRate(SpeechPace.clampSpeed(request.speed))

        val wav = cache.tempWavFor(request.key)
        val done = request.attempt.done
        val utteranceId = "$RENDER_UTTERANCE-${++attemptSequence}"
        // Filled by listener callbacks while the worker waits, then copied with toList once the
        // wait ends.
        val rawRanges = Collections.synchronizedList(mutableListOf<Pair<IntRange, Long>>())

        val progress = object : UtteranceProgressListener() {
            override fun onStart(id: String?) = Unit
            override fun onDone(id: String?) {
                if (id == utteranceId) done.complete(true)
            }
            @Deprecated("Deprecated in Java")
            override fun onError(id: String?) { if (id == utteranceId) done.complete(false) }
            override fun onError(id: String?, errorCode: Int) { if (id == utteranceId) done.complete(false) }
            override fun onStop(id: String?, interrupted: Boolean) { if (id == utteranceId) done.complete(false) }
            // Collects the engine's word ranges with their audio frame offsets.
            override fun onRangeStart(id: String?, start: Int, end: Int, frame: Int) {
                // Skips other utterance ids, empty character ranges and negative frame offsets.
                if (id != utteranceId || end <= start || frame < 0) return
                rawRanges.add((start until end) to frame.toLong())
            }
        }
        client.setOnUtteranceProgressListener(progress)

        val startMark = SystemClock.elapsedRealtime()
        try {
            if (request.cancelled) return RenderResult.Failed(fresh = false)
            val status = client.synthesizeToFile(request.spoken, Bundle(), wav, utteranceId)
            // Cancelled while synthesis was starting: stop the engine.
            if (request.cancelled) {
                stopQueue.stop { client.stop() }
                return RenderResult.Failed(fresh = false)
            }
            if (status != TextToSpeech.SUCCESS) return RenderResult.Failed(fresh = true)

            // null means a timeout, false an engine error or stop, and true done. For example,
            // expectedMs 5000 waits 10 s.
            val completed = withTimeoutOrNull(timeoutFor(request.expectedMs)) { done.await() }
            if (completed == null) {
                // Timeout: suppress the engine before stopping it so new
                // requests for it short-circuit.
                synchronized(lock) {
                    suppressedEngines.add(request.engine)
                    // Removed from the preempted set so release does not lift a timeout
                    // suppression.
                    preemptedEngines.remove(request.engine)
                }
                VocaDiagnostics.log("render_timeout")
                stopQueue.stop { client.stop() }
            }
            // Cancellation is checked before the outcome, so a hold during the wait gives a
            // non-fresh failure even when onStop completed done with false.
            if (request.cancelled) return RenderResult.Failed(fresh = false)
            if (completed != true) return RenderResult.Failed(fresh = true)

            val length = wav.length()
            // Files outside 45 bytes to 32 MiB are rejected before they are read into memory.
            if (length !in MIN_WAV_BYTES..MAX_WAV_BYTES) return RenderResult.Failed(fresh = true)
            val bytes = wav.readBytes()
            val measured = WavSpeechAnalysis.analyze(bytes, internalSilenceFloorMs(request.speed))
                ?: return RenderResult.Failed(fresh = true)

            val words = engineWordsFrom(rawRanges.toList(), measured.sampleRate)
            // Without engine timings, speech time must be 0.35–2.8 times the expected time. For
            // example, expected 2000 ms with measured 600 ms gives a ratio of 0.3 and is rejected.
            // The check is skipped when expectedMs is 0.
            if (words == null && request.expectedMs > 0L) {
                val ratio = measured.speechMs.toDouble() / request.expectedMs.toDouble()
                if (ratio < MIN_PLAUSIBLE_RATIO || ratio > MAX_PLAUSIBLE_RATIO) {
                    DebugTrace.implausibleRatio(ratio)
                    return RenderResult.Failed(fresh = true)
                }
            }

            val timeline = SentenceTimeline.build(
                request.spoken,
                MeasuredSentenceAudio(measured.totalMs, measured.silences, words)
            ) ?: return RenderResult.Failed(fresh = true)
            // Clips whose playable end falls under 120 ms are rejected before commit.
            val clipEndMs = RenderCache.clipEndMs(measured.totalMs, measured.trailingSilenceMs)
            if (clipEndMs < MIN_PLAYABLE_MS) return RenderResult.Failed(fresh = true)

            val timing = RenderedTiming(
                timeline,
                measured.totalMs,
                measured.speechMs,
                clipEndMs,
                words != null,
            )
            // Nothing reaches the cache unless every earlier gate has passed; a refused commit is
            // a fresh failure.
            if (!cache.commit(request.key, wav, timing)) return RenderResult.Failed(fresh = true)
            // Evidence only: a failing hook can't change the successful render result.
            onFreshRender?.let { hook ->
                try {
                    hook(request.spoken, request.speed, timing, internalSilenceMs(measured), request.voiceKey)
                } catch (e: Throwable) {
                    DebugTrace.callbackFailed()
                }
            }
            // Measured from just before synthesis until after commit, and kept at least 1 so a
            // fresh render always counts as fresh evidence, unlike cache hits at 0.
            val renderMs = SystemClock.elapsedRealtime() - startMark
            return RenderResult.Rendered(
                RenderedSentence(
                    request.key,
                    cache.entryFor(request.key).wav,
                    timing,
                    renderMs.coerceAtLeast(1L),
                    createdFresh,
                )
            )
        } finally {
            // The temp WAV is deleted on every path, including exceptions and cancellation.
            wav.delete()
        }
    }

    /**
     * The two public constants name hold owners; the private ones bound timeouts, WAV size, speech
     * ratios, the failure memory and silence floors used above.
     */
    companion object {
        const val HOLD_LIVE_UTTERANCE = "live-utterance"
        const val HOLD_VOICE_PREVIEW = "voice-preview"
        private const val BASE_INTERNAL_SILENCE_MS = 120.0f
        private const val FAILURE_MEMORY = 24
        private const val INIT_TIMEOUT_MS = 6000L
        private const val MAX_PLAUSIBLE_RATIO = 2.8
        private const val MAX_TIMEOUT_MS = 45000L
        private const val MAX_WAV_BYTES = 33554432L
        private const val MIN_INTERNAL_SILENCE_FLOOR_MS = 70
        private const val MIN_PLAUSIBLE_RATIO = 0.35
        private const val MIN_PLAYABLE_MS = 120L
        private const val MIN_TIMEOUT_MS = 8000L
        private const val MIN_WAV_BYTES = 45L
        private const val RENDER_UTTERANCE = "voca-sentence-render"
    }
}
