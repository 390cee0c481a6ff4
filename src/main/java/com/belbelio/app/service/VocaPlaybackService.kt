/*
 * Runs the app's playback engine as a media3 session service, plus top-level helpers for decisions
 * that need no service state. Commands arrive as session custom commands or player calls and
 * become PlaybackCommands. PlaybackReducer turns each one into a new PlaybackQueueState, and
 * applyState then syncs the audio player, the speech lanes, the sleep timer and persistence before
 * publishing to PlaybackStateBus and the session. TTS items are spoken one sentence at a time,
 * either as a rendered clip on speechPlayer or live through TextToSpeech. Callbacks carry a cursor
 * of item id, sentence index and speechGeneration, so events from a superseded start can be
 * recognised and dropped.
 */
package com.belbelio.app.service

import androidx.media3.common.Player
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.RoleAwareText
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.importing.projectFootnotesRoleAware
import com.belbelio.app.domain.importing.projectPdfPlaybackText
import com.belbelio.app.domain.importing.remapUnchangedSpeechRuns
import com.belbelio.app.domain.importing.sentenceSpeechRuns
import com.belbelio.app.domain.importing.validatedSpeechRuns
import com.belbelio.app.playback.ContentRevision
import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackKind
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.requiresPayloadHydration
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser
import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.belbelio.app.data.reader.PronunciationRuleStore
import com.belbelio.app.domain.reader.PronunciationRule
import com.belbelio.app.playback.PlaybackEngineRestartPolicy
import com.belbelio.app.playback.PlaybackMediaItems
import com.belbelio.app.playback.PlaybackQueueRepository
import com.belbelio.app.playback.PlaybackReducer
import com.belbelio.app.playback.PlaybackStateBus
import com.belbelio.app.playback.PlaybackStateStore
import com.belbelio.app.playback.PlaybackTextIngress
import com.belbelio.app.playback.QueueContentStore
import com.belbelio.app.playback.QueueDatabase
import com.belbelio.app.playback.RoomPlaybackQueueRepository
import com.belbelio.app.playback.SleepTimer
import com.belbelio.app.playback.SleepTimerState
import com.belbelio.app.playback.SpeechPace
import com.belbelio.app.playback.SpeechPaceCalibrator
import com.belbelio.app.playback.SystemVoiceResolver
import com.belbelio.app.playback.TtsVoicePreference
import com.belbelio.app.tts.data.prefs.UserPreferences
import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.model.SystemTtsVoice
import com.belbelio.app.tts.domain.model.SystemTtsVoiceState
import com.belbelio.app.tts.domain.model.TTSState
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.context.GlobalContext
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import java.util.UUID

/**
 * The playback engine: a media3 session service that [com.belbelio.app.playback.VocaMediaController]
 * binds to. It owns the queue state, speaks TTS items sentence by sentence (rendered to WAV through
 * [SentenceRenderer] or live through the system engine), plays audio items, and publishes to
 * [PlaybackStateBus].
 */
@SuppressLint("UnsafeOptInUsageError")
class VocaPlaybackService : MediaSessionService() {

    /** A rendered sentence queued on [speechPlayer] behind the one playing. */
    internal class EnqueuedSentence(
        val cursor: Triple<String, Int, Long>,
        val projection: SpeechProjection,
        val rendered: RenderedSentence,
        val boundaryPause: Boolean,
    )

    /**
     * Records the cursor a live utterance was spoken for and the spoken-sentence offset it started
     * at. onRangeStart adds that offset back, so engine ranges index the whole spoken sentence
     * even after a mid-sentence resume.
     */
    private class LiveUtterance(val cursor: Triple<String, Int, Long>, val offset: Int)

    /**
     * Main-thread scope for all service state. SupervisorJob stops one failing child from
     * cancelling the rest. Main.immediate runs a launch at once when already on the main thread
     * instead of posting it. onDestroy cancels this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * A separate IO scope that onDestroy does not cancel, so the final persistence launched there
     * outlives the cancelled main scope.
     */
    private val persistenceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Posts the blank-sentence completion to a later main-loop turn, after speakCurrentSentence
     * has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only applyState assigns the state, and each assignment increments stateRevision.
     */
    internal var state = PlaybackQueueState()
    /**
     * A hydration captures this value together with payloadHydrationGeneration, so a late result
     * can be compared against any state change made since (see shouldApplyHydratedPayload).
     */
    internal var stateRevision = 0L
    /**
     * True only while applyState runs its sync steps, between swapping the state and publishing
     * it.
     */
    internal var applying = false
    /**
     * Each CMD_PLAY_TTS bumps this number. Enqueues capture its value on arrival, so
     * shouldApplyPreparedEnqueue can drop an enqueue that a newer replace has overtaken.
     */
    internal var latestTtsReplaceSequence = 0L
    private var latestReplaceJob: Job? = null
    /**
     * Restored from the store at start-up. CMD_UPDATE_EDITABLE_SOURCE replaces it before its save
     * has completed.
     */
    internal var enqueuedEditableSource = ""
    internal var payloadHydration: Job? = null
    internal var payloadHydrationGeneration = 0L
    internal var awaitingAudioBoundary = false
    /**
     * Incremented when speech is started, resumed, previewed, or adopted from the queue, and again
     * on destroy. Cursors carry it as their third element, and a callback whose generation no
     * longer matches is stale.
     */
    internal var speechGeneration = 0L
    internal var recoveringSpeechGeneration: Long? = null
    /**
     * -1 means no probe is running. speakLive sets it to the generation of the utterance that
     * tests whether the engine reports word ranges.
     */
    internal var probeUtteranceGeneration = -1L
    internal var utteranceWatchdog: Job? = null
    internal var renderedTicker: Job? = null
    internal var estimatedWordJob: Job? = null
    /**
     * The item id, sentence index and generation of whatever is sending speech now, or null when
     * nothing is. stopSpeechOutput reads it to decide whether the live engine needs stopping.
     */
    internal var speakingCursor: Triple<String, Int, Long>? = null
    /**
     * The highlighted word range and the cursor it belongs to. publishTts shows the range only
     * when that cursor matches the current item and the displayed sentence.
     */
    internal var spokenWordRange: IntRange? = null
    internal var spokenWordCursor: Triple<String, Int, Long>? = null
    /**
     * The sentence actually being heard. It can trail state.sentenceIndex by one while a queued
     * clip is handed over, and displayedSentenceIndex prefers it in that case.
     */
    internal var audibleSentenceCursor: Pair<String, Int>? = null
    internal var currentSpokenSentence = ""
    internal var currentSpeechProjection: SpeechProjection? = null
    /**
     * The offset into the spoken form where the current utterance began. It is non-zero only when
     * a live pause is resumed.
     */
    internal var currentSpokenOffset = 0
    internal var currentSpokenWords: List<IntRange> = emptyList()
    /**
     * For each spoken word, the displayed range it maps to, or null where it maps to none.
     */
    internal var currentWordAlignment: List<IntRange?> = emptyList()
    /**
     * The live word estimate planned in speakLive, tagged with its generation. It is held until
     * the audible start passes it to startEstimatedWordHighlight, which ignores it if the
     * generation differs.
     */
    internal var pendingEstimate: Pair<Long, List<EstimatedWord>>? = null
    /**
     * The next sentence already appended to speechPlayer behind the playing clip. It is cleared by
     * clearRenderedPlayback and when that sentence becomes current.
     */
    internal var enqueuedSentence: EnqueuedSentence? = null
    /**
     * True while the current sentence plays as a rendered clip instead of through the live engine.
     * Pause, resume and the reported timing source all branch on it.
     */
    internal var usingRenderedLane = false
    /**
     * The key of the voice whose calibration, probe verdict and lane policy are loaded.
     * resolveVoice reloads these only when the key changes.
     */
    internal var probedVoiceKey: String? = null

    // Live-gap calibration: the previous utterance is the opener of the gap the next start closes.
    internal var speakingGapCursor: Pair<String, Int>? = null
    internal var openerCompleted = false
    internal var speakingStartedAt = 0L
    internal var speakingChars = 0
    internal var speakingPauseUnits = 0
    internal var speakingHadSilentTail = false
    internal var speakingSpeed = 1f
    internal var speakingVoiceKey: String? = null
    internal var measuredSeamMs: Long? = null
    /**
     * Set whenever stopSpeechOutput stops the live engine in the middle of an utterance.
     */
    internal var engineFlushedSinceOpener = false
    internal var renderFinishedDuringGap = false

    internal var tts: TextToSpeech? = null
    /**
     * Speech may be submitted only after onTtsInit sets this flag. Until then speakCurrentSentence
     * returns early, and onTtsInit starts the sentence itself.
     */
    private var ttsReady = false
    /**
     * Null means the system default engine; onTtsInit fills in its name once the client is ready.
     */
    private var ttsEngine: String? = null
    /**
     * The voice resolveVoice chose last. When no installed voice matched it is null, and speakLive
     * leaves the engine's own voice in place.
     */
    private var currentVoice: Voice? = null
    /**
     * These four are assigned in onCreate, so reading them before onCreate runs throws.
     */
    internal lateinit var renderer: SentenceRenderer
    internal lateinit var speechPlayer: ExoPlayer
    internal lateinit var audioPlayer: ExoPlayer
    internal lateinit var sessionPlayer: SessionPlayer
    private var mediaSession: MediaSession? = null
    /**
     * This object is replaced, not changed in place, when the voice key changes, so one voice's
     * measurements do not carry over to another.
     */
    internal var paceCalibrator = SpeechPaceCalibrator()
    internal val wordTimingProbe = WordTimingProbe()
    internal val ttsErrorRecovery = TtsErrorRecovery()
    /**
     * Runs enqueued persistence blocks on the IO scope. persist and the command handlers all write
     * through it.
     */
    internal val persistence = PersistenceSequencer(persistenceScope, Dispatchers.IO)
    internal lateinit var queueRepository: PlaybackQueueRepository
    internal lateinit var store: PlaybackStateStore
    internal lateinit var contentStore: QueueContentStore
    internal lateinit var themePreferences: UserPreferences
    /**
     * Empty until a positive boost is first needed. After that both enhancers are kept and only
     * switched on or off.
     */
    internal var loudnessEnhancers: List<LoudnessEnhancer> = emptyList()
    private var playbackGain = playbackGainPlan(0f)
    /**
     * Reapplies the gain only for the playback-gain key and ignores other preference changes.
     */
    private val gainListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == UserPreferences.KEY_PLAYBACK_GAIN_DB) applyPlaybackGain()
    }

    /**
     * Chooses live or rendered speech for the loaded voice, starting from that voice's stored
     * verdict.
     */
    private var lanePolicy = SpeechLanePolicy(null)
    private val focusBoundary = AudioFocusServiceBoundary()
    private val ding by lazy { QueueTransitionDing() }
    /**
     * Parsed ranges and their spoken forms for the current item, valid for sentenceRangesRevision.
     * pendingRangesRevision names the revision a parse is already running for, so the same parse
     * is not launched twice.
     */
    private var sentenceRanges: List<TextRange> = emptyList()
    private var spokenSentences: List<String> = emptyList()
    private var sentenceRangesRevision = ""
    private var pendingRangesRevision = ""
    /**
     * The cursor and render key of the clip loaded in speechPlayer. Player events act on
     * loadedCursor, so clearing it makes later ended or error events for that clip do nothing.
     */
    private var loadedCursor: Triple<String, Int, Long>? = null
    private var loadedRenderKey: String? = null
    /**
     * Set when the rendered player has already moved on to a queued sentence. syncSpeech sees it
     * and does not restart that sentence when the state catches up.
     */
    private var queuedHandoff: EnqueuedSentence? = null
    private val liveUtterances = mutableMapOf<String, LiveUtterance>()
    /**
     * The live-lane pause point, holding the item index, sentence index and spoken offset.
     * resumeSpeech consumes it.
     */
    private var pausedLive: PausedLiveResume? = null
    /**
     * While true, syncSpeech and speakCurrentSentence return early, so queue speech does not cut
     * off a voice preview.
     */
    private var previewing = false
    private var sleepTicker: Job? = null
    private var errorMessage: String? = null
    private var audioLoadedId: String? = null
    /**
     * Commands that arrive before restoreDurableQueue finishes are stored here as closures. They
     * are replayed once restored becomes true.
     */
    private var restored = false
    private val beforeRestore = mutableListOf<() -> Unit>()
    private val pronunciationRuleStore by lazy { PronunciationRuleStore(this) }
    /**
     * Read on every access, so edited rules take effect for the next sentence that is projected.
     */
    private val pronunciationRules: List<PronunciationRule> get() = pronunciationRuleStore.rules.value

    /**
     * Dependencies come from Koin when it is running and are built directly otherwise. Both
     * players are built before applyPlaybackGain, because it sets their volume and reads their
     * audio session ids. The session player exists before the MediaSession that wraps it. The
     * engine starts on the default engine, and the queue restore is launched last.
     */
    override fun onCreate() {
        super.onCreate()
        val koin = GlobalContext.getOrNull()
        themePreferences = koin?.getOrNull<UserPreferences>() ?: UserPreferences(this)
        contentStore = koin?.getOrNull<QueueContentStore>() ?: QueueContentStore(this)
        queueRepository = koin?.getOrNull<PlaybackQueueRepository>()
            ?: RoomPlaybackQueueRepository(QueueDatabase.get(this).queueDao(), contentStore)
        store = PlaybackStateStore(this)
        renderer = SentenceRenderer(this, scope, RenderCache(File(cacheDir, "sentence_render")))
        // Renderer callbacks switch to the main scope before touching lane policy or calibration
        // state.
        renderer.onAttemptResult = { result, voiceKey ->
            scope.launch { recordRenderVerdictOnce(result, voiceKey.orEmpty()) }
        }
        renderer.onFreshRender = { spoken, speed, timing, silenceMs, voiceKey ->
            scope.launch { recordRenderTiming(voiceKey.orEmpty(), timing, silenceMs, spoken, speed) }
        }
        speechPlayer = ExoPlayer.Builder(this).build().apply {
            addListener(SpeechPlayerEvents())
        }
        audioPlayer = ExoPlayer.Builder(this).build().apply {
            addListener(AudioPlayerEvents())
        }
        applyPlaybackGain()
        themePreferences.registerListener(gainListener)
        sessionPlayer = SessionPlayer()
        mediaSession = MediaSession.Builder(this, sessionPlayer).setCallback(SessionCallback()).build()
        startTts(null)
        scope.launch { restoreDurableQueue() }
    }

    /** Cuts set both players' volume; boosts go through a LoudnessEnhancer on their audio sessions. */
    private fun applyPlaybackGain() {
        // Enhancers are created on the first positive boost and then reused. When the enhancer
        // gain is zero or negative they are kept but disabled, so a later boost only has to
        // re-enable them.
        val gain = playbackGainPlan(themePreferences.getPlaybackGainDb())
        playbackGain = gain
        speechPlayer.volume = gain.linearVolume
        audioPlayer.volume = gain.linearVolume
        if (gain.enhancerGainMillibels > 0 && loudnessEnhancers.isEmpty()) {
            loudnessEnhancers = listOf(speechPlayer, audioPlayer).map { LoudnessEnhancer(it.audioSessionId) }
        }
        loudnessEnhancers.forEach { it.setTargetGain(gain.enhancerGainMillibels); it.enabled = gain.enhancerGainMillibels > 0 }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The resume point is captured before anything is released. For an audio item the player's
        // own position is read, since that player is released further down.
        val item = state.currentItem
        val sentence = state.sentenceIndex
        val position = if (item?.kind == PlaybackKind.AUDIO) audioPlayer.currentPosition else state.positionMs
        // This save runs synchronously on the main thread. The durable write below runs on
        // persistenceScope, which is not cancelled here.
        store.save(state)
        persistenceScope.launch { persistBeforeShutdown(item, sentence, position) }
        // Bumping the generation turns any callback still in flight into a stale one.
        speechGeneration++
        scope.cancel()
        themePreferences.unregisterListener(gainListener)
        loudnessEnhancers.forEach { it.release() }
        mediaSession?.release()
        mediaSession = null
        speechPlayer.release()
        audioPlayer.release()
        renderer.shutdown()
        ding.release()
        tts?.shutdown()
        tts = null
        super.onDestroy()
    }

    /** Restores the durable queue once; commands that arrive earlier wait for it. */
    private suspend fun restoreDurableQueue() {
        // Any failure to load or restore is caught as null and falls through to publishing the
        // current state, so a bad stored queue only leaves the service empty.
        val load = runCatching { loadDurableQueue() }.getOrNull()
        val saved = load?.let { runCatching { withContext(Dispatchers.IO) { store.restore(it.queue) } }.getOrNull() }
        if (load != null && saved != null && load.queue.isNotEmpty()) {
            // If the hydrated start item differs from the saved current item, playback resumes at
            // that item's own stored sentence and position. Otherwise the saved index is kept,
            // falling back to the start item, or to 0, when the saved index is negative. Example:
            // a saved index of -1 with the start item at 2 gives 2. With no start item (start is
            // -1) it gives 0.
            val start = load.queue.indexOfFirst { it.id == load.startItemId }
            val restoredState = if (start >= 0 && saved.currentItem?.id != load.startItemId) {
                saved.copy(queue = load.queue, itemIndex = start, sentenceIndex = load.queue[start].sentenceIndex, positionMs = load.queue[start].positionMs)
            } else {
                saved.copy(queue = load.queue, itemIndex = saved.itemIndex.takeIf { it >= 0 } ?: start.coerceAtLeast(0))
            }
            // playPending is false, so restoring the queue does not start speaking on its own.
            applyState(PlaybackReducer.restore(restoredState), playPending = false)
        } else {
            publishAll()
        }
        enqueuedEditableSource = runCatching { store.restoreEditableSource() }.getOrDefault("")
        // restored is set only after the state is in place. The deferred commands are then copied,
        // the list cleared, and each replayed in arrival order, so every replayed command runs
        // against the restored state.
        restored = true
        beforeRestore.toList().also { beforeRestore.clear() }.forEach { it() }
    }

    // ---- Commands -------------------------------------------------------------------------

    internal fun dispatch(command: PlaybackCommand) {
        // The reducer produces the next state. For user-driven commands the cue is stopped first,
        // before deciding whether this transition earns a new cue.
        val previous = state
        val next = PlaybackReducer.reduce(previous, command)
        if (cancelsQueueBoundaryCue(command)) ding.stop()
        if (shouldDingBeforeQueueCompletion(previous, next, command)) ding.play()
        // An engine restart is honoured only for speed, voice and content-replacement commands,
        // even when the policy flags some other command.
        val restart = PlaybackEngineRestartPolicy.requiresRestart(previous, next, command) &&
            (command is PlaybackCommand.Speed || command is PlaybackCommand.DefaultVoice ||
                command is PlaybackCommand.ItemVoice || command is PlaybackCommand.ReplaceItemContent)
        // Audio seeks go straight to the player. syncAudioPlayer reloads an item only when its id
        // changes, so without this the old position would remain.
        if (command is PlaybackCommand.Seek && next.currentItem?.kind == PlaybackKind.AUDIO) {
            audioPlayer.seekTo(next.positionMs)
        }
        applyState(next, playPending = true, restartEngine = restart)
    }

    /**
     * The entry point for user actions. The focus boundary is told first, and Play clears any
     * stale error message before the state changes.
     */
    internal fun dispatchManual(command: PlaybackCommand) {
        focusBoundary.onManualPlaybackCommand()
        if (command == PlaybackCommand.Play) errorMessage = null
        dispatch(command)
    }

    internal fun applyState(next: PlaybackQueueState, playPending: Boolean = true) =
        applyState(next, playPending, restartEngine = false)

    /**
     * The steps run in a fixed order: sleep-timer bookkeeping, the hydration hold, the state swap,
     * audio sync, speech sync, timer scheduling, persistence, and finally one publish. Listeners
     * therefore only ever see the finished state.
     */
    private fun applyState(next: PlaybackQueueState, playPending: Boolean, restartEngine: Boolean) {
        val previous = state
        val now = SystemClock.elapsedRealtime()
        var target = next
        // Pausing or resuming freezes or restarts the sleep timer's countdown at the same instant.
        if (previous.playWhenReady != target.playWhenReady) {
            target = target.copy(
                sleepTimer = if (target.playWhenReady) SleepTimer.resume(target.sleepTimer, now)
                else SleepTimer.suspend(target.sleepTimer, now),
            )
        }
        // An item whose payload is not loaded yet is installed paused. The hydration job receives
        // the desired state, including the requested playWhenReady, to apply once the payload
        // arrives.
        val hydrating = target.currentItem?.takeIf { it.requiresPayloadHydration }
        val desired = target
        if (hydrating != null) target = target.copy(playWhenReady = false)
        applying = true
        state = target
        stateRevision++
        if (hydrating != null) {
            // Only the newest hydration matters. The previous job is cancelled, and the generation
            // and state revision at launch are passed along so a late result can be checked.
            payloadHydration?.cancel()
            val generation = ++payloadHydrationGeneration
            val revision = stateRevision
            payloadHydration = scope.launch { hydratePayload(generation, revision, desired, hydrating.id) }
        }
        // Leaving an item clears the audio boundary flag and closes the error-recovery entry keyed
        // by item id and sentence index, for example "a1:3".
        if (previous.currentItem?.id != state.currentItem?.id) {
            awaitingAudioBoundary = false
            if (previous.currentItem?.id != null) ttsErrorRecovery.complete("${previous.currentItem?.id}:${previous.sentenceIndex}")
        }
        syncAudioPlayer(previous, state)
        syncSpeech(previous, state, playPending, restartEngine)
        scheduleSleepTimer()
        persist(previous, state)
        applying = false
        publishAll()
    }

    /**
     * A non-TTS or unhydrated item stops any TTS output. A running preview keeps the engine. A
     * pause stops output but keeps the place when the item and sentence are unchanged. Otherwise
     * speechSubmissionFor decides whether anything needs submitting at all.
     */
    private fun syncSpeech(previous: PlaybackQueueState, next: PlaybackQueueState, playPending: Boolean, restartEngine: Boolean) {
        val item = next.currentItem
        if (item?.kind != PlaybackKind.TTS || item.requiresPayloadHydration) {
            if (previous.currentItem?.kind == PlaybackKind.TTS) stopSpeechOutput(paused = false)
            return
        }
        if (previewing) return
        if (!next.playWhenReady) {
            // Output is stopped only on a real change: a pause, a different item, or a different
            // sentence.
            if (previous.playWhenReady || previous.currentItem?.id != item.id || previous.sentenceIndex != next.sentenceIndex) {
                stopSpeechOutput(paused = previous.currentItem?.id == item.id && previous.sentenceIndex == next.sentenceIndex)
            }
            return
        }
        if (!playPending) return
        val submission = speechSubmissionFor(
            previous.currentItem?.id,
            previous.sentenceIndex,
            previous.playWhenReady,
            item.id,
            next.sentenceIndex,
            next.playWhenReady,
            restartEngine,
            speakingCursor?.let { it.first to it.second },
        )
        if (submission == SpeechSubmission.NONE) return
        val handoff = queuedHandoff
        // The rendered player is already playing this sentence from its queued handoff, and
        // restarting would cut the clip off.
        if (handoff != null && handoff.cursor.first == item.id && handoff.cursor.second == next.sentenceIndex) return
        // A plain resume of the same sentence tries to continue in place. If that fails, the
        // sentence starts over.
        val resumedPlayback = !previous.playWhenReady && previous.currentItem?.id == item.id &&
            previous.sentenceIndex == next.sentenceIndex && !restartEngine
        if (resumedPlayback && resumeSpeech()) return
        speakCurrentSentence()
    }

    /** Resumes the paused sentence in place; false when it must start over. */
    private fun resumeSpeech(): Boolean {
        val item = state.currentItem ?: return false
        // On the rendered lane, playback continues only when renderedResumeAction answers
        // CONTINUE. It is given the loaded and current cursors, the loaded and current render
        // keys, and the player's position and state. The resume takes a fresh generation, so
        // callbacks from before the pause go stale.
        if (usingRenderedLane) {
            val projection = currentSpeechProjection ?: return false
            val cursor = loadedCursor ?: return false
            val key = renderer.key(ttsEngine, currentVoice, state.speed, projection.spoken)
            if (renderedResumeAction(
                    cursor.first to cursor.second,
                    item.id to state.sentenceIndex,
                    loadedRenderKey,
                    key,
                    speechPlayer.currentPosition,
                    speechPlayer.playbackState,
                ) != RenderedResume.CONTINUE
            ) {
                return false
            }
            val generation = ++speechGeneration
            loadedCursor = cursorFor(generation)
            speakingCursor = loadedCursor
            speechPlayer.play()
            // With no ready timing entry the clip still plays, just without a word highlight or a
            // watchdog.
            val timing = renderer.ready(ttsEngine, currentVoice, state.speed, projection.spoken)?.timing ?: return true
            renderedTicker = scope.launch { startRenderedWordHighlight(generation, timing) }
            utteranceWatchdog = scope.launch { watchRenderedPlayback(timing.clipEndMs, generation) }
            return true
        }
        // On the live lane, the paused point is consumed whether or not it still matches. A point
        // that no longer matches means starting over.
        val paused = pausedLive ?: return false
        pausedLive = null
        if (paused.cursor != (state.itemIndex to state.sentenceIndex)) return false
        speakCurrentSentence(paused.spokenOffset)
        return true
    }

    // ---- Speaking --------------------------------------------------------------------------

    internal fun cursorFor(generation: Long): Triple<String, Int, Long> =
        Triple(state.currentItem?.id.orEmpty(), state.sentenceIndex, generation)

    /**
     * Speaks the current sentence from [spokenOffset] of its spoken form: rendered audio when the
     * rendered lane has it (or wins the race), otherwise the live engine.
     */
    internal fun speakCurrentSentence(spokenOffset: Int = 0) {
        // Output is stopped before the generation is bumped, so nothing from the previous start
        // survives the new one.
        val item = state.currentItem ?: return
        if (item.kind != PlaybackKind.TTS || item.requiresPayloadHydration || !state.playWhenReady || previewing) return
        val sentence = state.currentSentence ?: return
        stopSpeechOutput(paused = false)
        val generation = ++speechGeneration
        ensureSentenceRanges(item)
        // The sentence is projected with the pronunciation rules and its own slice of the item's
        // speech runs, using the English locale.
        val projection = speechProjectionOf(
            sentence,
            pronunciationRules,
            Locale.ENGLISH,
            sentenceLocalSpeechRuns(item, state.sentenceIndex, sentence, sentenceRanges),
        )
        currentSpeechProjection = projection
        currentSpokenSentence = projection.spoken
        currentSpokenWords = projection.spokenWords
        currentWordAlignment = projection.displayedRanges
        currentSpokenOffset = spokenOffset
        spokenWordRange = null
        spokenWordCursor = null
        if (projection.spoken.isBlank()) {
            // Nothing speakable: the sentence completes at once.
            val cursor = cursorFor(generation)
            mainHandler.post {
                if (cursor.third == speechGeneration) dispatch(PlaybackCommand.SentenceCompleted(cursor.first, cursor.second))
            }
            return
        }
        val client = tts
        // Speech starts from the engine's init callback once it is ready.
        if (client == null || !ttsReady) return
        // resolveVoice may load a new voice's calibration, so probedVoiceKey is read after it.
        val voice = resolveVoice(client, item)
        val voiceKey = probedVoiceKey.orEmpty()
        val preferred = lanePolicy.lane()
        val ready = renderer.ready(ttsEngine, voice, state.speed, projection.spoken)
        // There are three lanes. A cached clip chosen by immediateSpeechLane plays at once. A
        // rendered-preferred voice races an urgent render against a fallback that waits
        // RENDER_RACE_WAIT_MS (1500 ms). Anything else, including every mid-sentence resume,
        // speaks live. raceLost is shared by the result handler and the fallback.
        when {
            spokenOffset == 0 && immediateSpeechLane(preferred, ready != null) == SpeechLane.RENDERED && ready != null ->
                playRendered(generation, projection, ready)
            spokenOffset == 0 && preferred == SpeechLane.RENDERED -> {
                val raceLost = Ref.BooleanRef()
                val fallback = scope.launch { fallBackAfterWait(RENDER_RACE_WAIT_MS, generation, raceLost) }
                // The expected duration, taken from the calibrated pace, is sent along with the
                // render request.
                val expectedMs = EstimatedWordTiming.estimatedDurationMs(projection.spoken, state.speed, paceCalibrator.msPerUnitAt1x)
                renderer.request(ttsEngine, voice, state.speed, projection.spoken, expectedMs, voiceKey, urgent = true) { result ->
                    scope.launch { speakRenderedSentenceResult(fallback, raceLost, result, generation, projection, voiceKey) }
                }
            }
            else -> speakLive(generation, projection, spokenOffset)
        }
        publishTts()
    }

    private fun speakLive(generation: Long, projection: SpeechProjection, spokenOffset: Int) {
        val client = tts ?: return
        // The rendered player is cleared whenever it is not idle, still wants to play, or still
        // holds items, so a clip cannot sound over the engine.
        if (renderedPlayerNeedsLiveHandoverStop(speechPlayer.playbackState, speechPlayer.playWhenReady, speechPlayer.mediaItemCount)) {
            clearRenderedPlayback()
        }
        usingRenderedLane = false
        // The renderer is held while the engine speaks. The hold is released when the sentence
        // ends or when output stops without pausing.
        renderer.hold(SentenceRenderer.HOLD_LIVE_UTTERANCE)
        // The offset is clamped to the spoken text. For example, "Hello world." resumed at 6
        // speaks "world.", and the estimated word ranges are shifted by 6 so highlights still
        // index the full spoken sentence.
        val offset = spokenOffset.coerceIn(0, projection.spoken.length)
        val text = projection.spoken.substring(offset)
        val cursor = cursorFor(generation)
        val utteranceId = "$LIVE_PREFIX$generation"
        // Only the newest utterance is tracked, so callbacks for earlier ids find nothing and are
        // ignored.
        liveUtterances.clear()
        liveUtterances[utteranceId] = LiveUtterance(cursor, offset)
        speakingCursor = cursor
        client.setSpeechRate(SpeechPace.clampSpeed(state.speed))
        currentVoice?.let { runCatching { client.setVoice(it) } }
        wordTimingProbe.onUtteranceStart()
        // An undecided probe verdict makes this utterance the probe. A verdict of true drops the
        // estimate, because the engine then supplies word ranges itself.
        if (wordTimingProbe.reportsWordTiming == null) probeUtteranceGeneration = generation
        pendingEstimate = if (wordTimingProbe.reportsWordTiming == true) null else {
            generation to EstimatedWordTiming.plan(text, state.speed, paceCalibrator.msPerUnitAt1x, paceCalibrator.spendablePauseUnitMsAt1x())
                .map { EstimatedWord(it.range.first + offset..it.range.last + offset, it.startMs) }
        }
        // The volume follows the gain plan. The session id routes engine audio through
        // speechPlayer's audio session, which is where any loudness enhancer is attached.
        val params = Bundle().apply {
            putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, playbackGain.linearVolume)
            putInt(TextToSpeech.Engine.KEY_PARAM_SESSION_ID, speechPlayer.audioSessionId)
        }
        // QUEUE_FLUSH drops anything the engine still had queued. A failed submission goes
        // straight to recovery and gets no watchdog.
        val status = client.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
        if (status != TextToSpeech.SUCCESS) {
            scope.launch { runTtsRecovery(cursor, status) }
            return
        }
        utteranceWatchdog = scope.launch { speakLiveUtterance(text, generation, utteranceId) }
    }

    private fun playRendered(generation: Long, projection: SpeechProjection, rendered: RenderedSentence) {
        // The live engine is stopped only if something was speaking, and then its hold on the
        // renderer is dropped.
        tts?.takeIf { speakingCursor != null }?.stop()
        renderer.release(SentenceRenderer.HOLD_LIVE_UTTERANCE)
        usingRenderedLane = true
        val cursor = cursorFor(generation)
        loadedCursor = cursor
        loadedRenderKey = rendered.key
        speakingCursor = cursor
        val timing = rendered.timing
        // Playback starts at the first rendered word minus a guard, not at the start of the file.
        // For example, a first word at 250 ms starts playback at 190 ms.
        speechPlayer.setMediaItem(renderedMediaItem(rendered), renderedStartPositionMs(timing.timeline))
        speechPlayer.prepare()
        speechPlayer.playWhenReady = true
        // A rendered sentence counts as audible at once, which sets the displayed sentence and
        // clears any error message.
        audibleSentenceCursor = cursor.first to cursor.second
        markSentenceAudible()
        renderedTicker = scope.launch { startRenderedWordHighlight(generation, timing) }
        utteranceWatchdog = scope.launch { watchRenderedPlayback(timing.clipEndMs, generation) }
        publishTts()
    }

    /**
     * The render key doubles as the media id, which lets onMediaItemTransition tell clips apart
     * from the boundary-pause item. The clip ends at clipEndMs, not at the end of the file.
     */
    private fun renderedMediaItem(rendered: RenderedSentence): MediaItem =
        MediaItem.Builder()
            .setMediaId(rendered.key)
            .setUri(Uri.fromFile(rendered.file))
            .setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setEndPositionMs(rendered.timing.clipEndMs).build(),
            )
            .build()

    /** Stops what speaks now; [paused] keeps the place so play resumes within the sentence. */
    private fun stopSpeechOutput(paused: Boolean) {
        // Timers and the pending estimate are cancelled first, so none of them fire into stopped
        // output. A live pause records its spoken offset. A rendered pause only pauses the player,
        // which keeps its position. A full stop forgets any pause point.
        utteranceWatchdog?.cancel()
        renderedTicker?.cancel()
        estimatedWordJob?.cancel()
        pendingEstimate = null
        queuedHandoff = null
        if (paused && !usingRenderedLane && speakingCursor != null) {
            pausedLive = PausedLiveResume(state.itemIndex to state.sentenceIndex, currentSpokenOffset)
        } else if (!paused) {
            pausedLive = null
        }
        // Stopping the live engine mid-utterance is recorded for gap calibration.
        if (speakingCursor != null && !usingRenderedLane) {
            tts?.stop()
            engineFlushedSinceOpener = true
        }
        if (paused && usingRenderedLane) {
            speechPlayer.pause()
        } else if (speechPlayer.mediaItemCount > 0 || speechPlayer.playWhenReady) {
            clearRenderedPlayback()
        }
        // A paused live utterance keeps its render hold until it either resumes or is fully
        // stopped.
        if (!paused) renderer.release(SentenceRenderer.HOLD_LIVE_UTTERANCE)
        speakingCursor = null
    }

    /**
     * Also forgets the queued sentence and the loaded cursor, so ended or error events for the
     * cleared clip find no cursor and do nothing.
     */
    private fun clearRenderedPlayback() {
        speechPlayer.stop()
        speechPlayer.clearMediaItems()
        enqueuedSentence = null
        loadedCursor = null
        loadedRenderKey = null
    }

    internal fun markSentenceAudible() {
        errorMessage = null
    }

    /**
     * Drops the live hold and all per-utterance tracking. The pause point is cleared too, so a
     * later play starts the sentence fresh.
     */
    internal fun markSentenceEnded() {
        renderer.release(SentenceRenderer.HOLD_LIVE_UTTERANCE)
        liveUtterances.clear()
        pausedLive = null
    }

    internal fun setSpokenWordRange(range: IntRange?, cursor: Triple<String, Int, Long>) {
        spokenWordRange = range
        spokenWordCursor = cursor
    }

    /** Held live estimate handed over at the audible start; runs only for the generation it was planned for. */
    internal fun startEstimatedWordHighlight(
        plannedGeneration: Long,
        timeline: List<EstimatedWord>,
        generation: Long,
        utteranceStartMs: Long,
    ) {
        if (plannedGeneration != generation) return
        estimatedWordJob?.cancel()
        estimatedWordJob = scope.launch { startEstimatedWordHighlight(generation, utteranceStartMs, timeline) }
    }

    internal suspend fun waitForBoundaryPacing(cursor: Triple<String, Int, Long>): Boolean {
        // The extra pause is divided by the speed; for example, 600 ms at speed 1.5 waits 400 ms.
        // It is recorded as the measured seam. After the wait, the method returns true only if the
        // same generation is still playing the same sentence.
        val item = state.currentItem ?: return false
        val pauseMs = (additionalBoundaryPauseMs(item.source, sentenceRanges, cursor.second) /
            SpeechPace.clampSpeed(state.speed)).toLong()
        measuredSeamMs = pauseMs
        if (pauseMs > 0L) delay(pauseMs)
        return cursor.third == speechGeneration && state.playWhenReady && state.isCurrentSentence(cursor.first, cursor.second)
    }

    internal fun recoverTtsUtterance(utteranceId: String, errorCode: Int) {
        // Errors for ids that are no longer tracked are ignored. The engine is stopped before
        // recovery runs.
        val utterance = liveUtterances[utteranceId] ?: return
        tts?.stop()
        scope.launch { runTtsRecovery(utterance.cursor, errorCode) }
    }

    internal fun handleRenderResult(
        result: RenderResult,
        generation: Long,
        projection: SpeechProjection,
        voiceKeyAtRequest: String,
    ) {
        // A stale generation or a pause drops the result. A render made for a voice other than the
        // one now loaded is not played, and live speech takes over instead.
        if (generation != speechGeneration || !state.playWhenReady) return
        if (result is RenderResult.Rendered && voiceKeyAtRequest == probedVoiceKey.orEmpty()) {
            playRendered(generation, projection, result.sentence)
        } else {
            fallBackToLive(generation)
        }
    }

    /**
     * Used when the render race is lost or rendering fails. It always restarts live speech from
     * offset 0 of the current projection.
     */
    internal fun fallBackToLive(generation: Long) {
        if (generation != speechGeneration || !state.playWhenReady) return
        val projection = currentSpeechProjection ?: return
        speakLive(generation, projection, 0)
        publishTts()
    }

    internal fun handleRenderedPlaybackFailure(generation: Long) {
        if (generation != speechGeneration) return
        clearRenderedPlayback()
        // The failure is recorded against the loaded voice, which may change that voice's lane
        // verdict, before the live engine takes over.
        lanePolicy.onRenderFailed()?.let { verdict -> probedVoiceKey?.let { themePreferences.setSpeechLaneVerdict(it, verdict) } }
        fallBackToLive(generation)
    }

    /** Queues the following sentence behind the playing clip once it is rendered; else prefetches it. */
    internal fun enqueueFollowingRenderedSentence() {
        val item = state.currentItem ?: return
        // Nothing is queued past the last sentence, and a blank spoken form is skipped.
        val nextIndex = state.sentenceIndex + 1
        val sentence = item.sentences.getOrNull(nextIndex) ?: return
        val projection = speechProjectionOf(
            sentence,
            pronunciationRules,
            Locale.ENGLISH,
            sentenceLocalSpeechRuns(item, nextIndex, sentence, sentenceRanges),
        )
        if (projection.spoken.isBlank()) return
        val ready = renderer.ready(ttsEngine, currentVoice, state.speed, projection.spoken)
        // If the next sentence is not rendered yet, a prefetch is requested and nothing is queued
        // now.
        if (ready == null) {
            val expectedMs = EstimatedWordTiming.estimatedDurationMs(projection.spoken, state.speed, paceCalibrator.msPerUnitAt1x)
            renderer.prefetch(ttsEngine, currentVoice, state.speed, projection.spoken, expectedMs, probedVoiceKey)
            return
        }
        // If the tail plan has a boundary pause, it becomes a silence WAV placed before the clip.
        // boundaryPause records whether that silence was added.
        val pauseMs = renderedPlaylistTail(item.source, sentenceRanges, state.sentenceIndex, state.speed)
            .filterIsInstance<RenderedPlaylistTailItem.BoundaryPause>().firstOrNull()?.durationMs
        val silence = pauseMs?.let { WavBoundarySilence.fileFor(ready.file, File(cacheDir, "boundary_silence"), it) }
        if (silence != null) {
            speechPlayer.addMediaItem(MediaItem.Builder().setMediaId(BOUNDARY_PAUSE_ID).setUri(Uri.fromFile(silence)).build())
        }
        speechPlayer.addMediaItem(renderedMediaItem(ready))
        // The cursor keeps the current generation. Once the generation moves on,
        // onMediaItemTransition treats this entry as stale unless it is the pending handoff.
        enqueuedSentence = EnqueuedSentence(Triple(item.id, nextIndex, speechGeneration), projection, ready, silence != null)
    }

    /** The playing clip ended into the queued boundary pause: settle the sentence and advance the state. */
    internal suspend fun beginQueuedRenderedBoundaryPause(queued: EnqueuedSentence) {
        settleQueuedPredecessor(queued)
    }

    /** The queued clip became audible: make it the current sentence without restarting the player. */
    internal suspend fun beginQueuedRenderedSentence(queued: EnqueuedSentence) {
        // If the boundary pause already settled the predecessor, queuedHandoff is this entry and
        // settling is not repeated.
        if (queuedHandoff !== queued) settleQueuedPredecessor(queued)
        // The state paused or moved elsewhere while the clip waited in the queue, so playback
        // stops instead of adopting the clip.
        if (!state.playWhenReady || !state.isCurrentSentence(queued.cursor.first, queued.cursor.second)) {
            mediaItemTransitionStop()
            return
        }
        queuedHandoff = null
        enqueuedSentence = null
        // The queued clip becomes current without reloading the player. It gets a fresh
        // generation, projection and cursors, and new highlight and watchdog jobs replace the old
        // ones.
        val generation = ++speechGeneration
        val projection = queued.projection
        currentSpeechProjection = projection
        currentSpokenSentence = projection.spoken
        currentSpokenWords = projection.spokenWords
        currentWordAlignment = projection.displayedRanges
        currentSpokenOffset = 0
        val cursor = cursorFor(generation)
        loadedCursor = cursor
        loadedRenderKey = queued.rendered.key
        speakingCursor = cursor
        audibleSentenceCursor = cursor.first to cursor.second
        markSentenceAudible()
        renderedTicker?.cancel()
        utteranceWatchdog?.cancel()
        renderedTicker = scope.launch { startRenderedWordHighlight(generation, queued.rendered.timing) }
        utteranceWatchdog = scope.launch { watchRenderedPlayback(queued.rendered.timing.clipEndMs, generation) }
        publishTts()
    }

    /**
     * Ends the sentence that was playing. If the state still points at that sentence, it is
     * completed, with queuedHandoff set first so the resulting syncSpeech does not restart the
     * queued sentence. The sleep timer is checked as a boundary, so an expired timer pauses here
     * and the completion dispatch is skipped.
     */
    private fun settleQueuedPredecessor(queued: EnqueuedSentence) {
        val previous = loadedCursor ?: return
        renderedTicker?.cancel()
        utteranceWatchdog?.cancel()
        markSentenceEnded()
        ttsErrorRecovery.complete("${previous.first}:${previous.second}")
        spokenWordRange = null
        spokenWordCursor = null
        evaluateSleepTimer(true)
        if (!state.playWhenReady || !state.isCurrentSentence(previous.first, previous.second)) return
        queuedHandoff = queued
        dispatch(PlaybackCommand.SentenceCompleted(previous.first, previous.second))
    }

    internal suspend fun clearSpeechPlaylist() {
        clearRenderedPlayback()
        queuedHandoff = null
    }

    // ---- Voice preview ---------------------------------------------------------------------

    private fun previewVoice(text: String) {
        // Text is capped at 500 characters, and blank text is ignored. Queue speech is stopped,
        // keeping its place if it was playing. The preview uses the default voice without any item
        // override, its own prefixed utterance id, and a new generation.
        val client = tts ?: return
        if (!ttsReady) return
        val safeText = text.take(500).ifBlank { return }
        stopSpeechOutput(paused = state.playWhenReady)
        val generation = ++speechGeneration
        previewing = true
        renderer.hold(SentenceRenderer.HOLD_VOICE_PREVIEW)
        resolveVoice(client, null)?.let { runCatching { client.setVoice(it) } }
        client.setSpeechRate(SpeechPace.clampSpeed(state.speed))
        client.speak(safeText, TextToSpeech.QUEUE_FLUSH, Bundle(), "$PREVIEW_PREFIX$generation")
        utteranceWatchdog = scope.launch { previewVoiceTimeout(safeText, generation) }
    }

    internal suspend fun finishVoicePreview(finishedGeneration: Long, failureUserMessage: String? = null) {
        // Only the preview of the current generation can end the preview. The interrupted sentence
        // restarts from its beginning, not from the paused offset.
        if (finishedGeneration != speechGeneration || !previewing) return
        previewing = false
        renderer.release(SentenceRenderer.HOLD_VOICE_PREVIEW)
        failureUserMessage?.let { errorMessage = it }
        // Playback that the preview interrupted starts its sentence again.
        if (state.playWhenReady) speakCurrentSentence() else publishTts()
    }

    // ---- Engine and voices -----------------------------------------------------------------

    private fun startTts(engine: String?) {
        // The old client is shut down and readiness is reset before the new client exists. The
        // init callback passes the created instance along, so onTtsInit ignores a callback from a
        // client that has since been replaced.
        tts?.shutdown()
        ttsReady = false
        ttsEngine = engine
        var created: TextToSpeech? = null
        created = TextToSpeech(this, { status -> scope.launch { onTtsInit(created, status) } }, engine)
        tts = created
    }

    private fun onTtsInit(client: TextToSpeech?, status: Int) {
        // On success, the default engine name is filled in, progress events are attached, and the
        // voice and its calibration are loaded. Voices are then published and the renderer warms
        // up, after which any pending TTS playback starts.
        if (client == null || client !== tts) return
        ttsReady = status == TextToSpeech.SUCCESS
        if (!ttsReady) {
            publishTts("System speech is not available.")
            return
        }
        if (ttsEngine == null) ttsEngine = runCatching { client.defaultEngine }.getOrNull()
        client.setOnUtteranceProgressListener(LiveUtteranceEvents())
        resolveVoice(client, state.currentItem)
        publishVoices(client)
        renderer.warmUp(ttsEngine)
        if (state.playWhenReady && state.currentItem?.kind == PlaybackKind.TTS) speakCurrentSentence() else publishTts()
    }

    /**
     * Sorted by name so the list is stable. A failing or null voice set gives an empty list.
     */
    private fun installedVoices(client: TextToSpeech): List<Voice> =
        runCatching { client.voices?.toList() }.getOrNull().orEmpty().sortedBy { it.name }

    /**
     * missingStoredSelection is true when a stored default voice did not resolve to an installed
     * voice of that name.
     */
    private fun publishVoices(client: TextToSpeech) {
        val engine = ttsEngine.orEmpty()
        PlaybackStateBus.publishVoices(
            SystemTtsVoiceState(
                voices = installedVoices(client).map {
                    SystemTtsVoice(engine, it.name, it.locale.toLanguageTag(), it.features.orEmpty(), it.isNetworkConnectionRequired)
                },
                selectedVoiceName = state.defaultVoice?.voiceName ?: currentVoice?.name,
                enginePackage = ttsEngine,
                missingStoredSelection = state.defaultVoice != null && currentVoice?.name != state.defaultVoice?.voiceName,
            ),
        )
    }

    /** Picks the item's or the default voice, and loads the per-voice calibration when the voice changes. */
    private fun resolveVoice(client: TextToSpeech, item: PlaybackItem?): Voice? {
        // SystemVoiceResolver picks from the installed voices, the item's override and the default
        // voice, and the choice is matched back to a Voice by name. The stable key falls back to
        // the client's current voice name when nothing was chosen. A new key reloads the probe
        // verdict, the lane policy and every pace measurement from that key's stored values.
        val engine = ttsEngine
        val voices = installedVoices(client)
        val available = voices.map {
            TtsVoicePreference(engine.orEmpty(), it.name, it.locale.toLanguageTag(), it.features.orEmpty(), it.isNetworkConnectionRequired)
        }
        val chosen = SystemVoiceResolver.resolve(engine, available, item?.voiceOverride, state.defaultVoice)
        val voice = chosen?.let { choice -> voices.firstOrNull { it.name == choice.voiceName } }
        currentVoice = voice
        val key = stableVoiceKey(engine.orEmpty(), voice?.name ?: runCatching { client.voice?.name }.getOrNull(), null)
        if (key != null && key != probedVoiceKey) {
            probedVoiceKey = key
            wordTimingProbe.restore(themePreferences.getWordTimingVerdict(key))
            lanePolicy = SpeechLanePolicy(themePreferences.getSpeechLaneVerdict(key))
            paceCalibrator = SpeechPaceCalibrator(
                themePreferences.getMeasuredSpeechUnitMs(key),
                themePreferences.hasMeasuredSpeechUnitMs(key),
            )
            paceCalibrator.seedPauseUnit(themePreferences.getMeasuredPauseUnitMs(key))
            paceCalibrator.seedOnset(themePreferences.getMeasuredOnsetMs(key))
            paceCalibrator.seedFitPause(themePreferences.getFittedPauseUnitMs(key))
        }
        return voice
    }

    /**
     * These persist helpers write a value only when a voice key is loaded and the value exists.
     * The speech rate is written only when the calibrator adopted it.
     */
    internal fun persistWordTimingVerdict() {
        val key = probedVoiceKey ?: return
        wordTimingProbe.reportsWordTiming?.let { themePreferences.setWordTimingVerdict(key, it) }
    }

    internal fun persistMeasuredSpeechRate(adopted: Boolean?) {
        val key = probedVoiceKey ?: return
        if (adopted == true) themePreferences.setMeasuredSpeechUnitMs(key, paceCalibrator.msPerUnitAt1x)
    }

    internal fun persistMeasuredOnset() {
        val key = probedVoiceKey ?: return
        paceCalibrator.onsetMs?.let { themePreferences.setMeasuredOnsetMs(key, it) }
    }

    internal fun persistFittedPauseRate() {
        val key = probedVoiceKey ?: return
        paceCalibrator.fittedPauseUnitMsAt1x?.let { themePreferences.setFittedPauseUnitMs(key, it) }
    }

    internal suspend fun recordRenderVerdict(result: RenderResult, voiceKey: String) {
        // A success reports the render time, the clip length, and whether it was the first render
        // after the client started. A refusal gives no verdict, and an empty voice key stores
        // nothing.
        val verdict = when (result) {
            is RenderResult.Rendered -> lanePolicy.onRenderSuccess(
                result.sentence.renderMs,
                result.sentence.timing.totalMs,
                result.sentence.firstAfterClientInit,
            )
            is RenderResult.Failed -> lanePolicy.onRenderFailed()
            is RenderResult.Refused -> null
        }
        if (verdict != null && voiceKey.isNotEmpty()) themePreferences.setSpeechLaneVerdict(voiceKey, verdict)
    }

    // ---- Sleep timer -----------------------------------------------------------------------

    /** Marks an expired timer; it pauses at once for audio or when [atSentenceBoundary]. */
    internal fun evaluateSleepTimer(atSentenceBoundary: Boolean) {
        // An expired timer pauses playback and clears itself at a sentence boundary, on an audio
        // item, or when nothing is playing. In the middle of a TTS sentence it only stores the
        // pending flag and waits for a later boundary call.
        val timer = SleepTimer.evaluate(state.sleepTimer, SystemClock.elapsedRealtime())
        if (!timer.expiryPending) return
        if (atSentenceBoundary || state.currentItem?.kind != PlaybackKind.TTS || !state.playWhenReady) {
            applyState(state.copy(playWhenReady = false, sleepTimer = SleepTimerState()))
        } else if (timer != state.sleepTimer) {
            applyState(state.copy(sleepTimer = timer))
        }
    }

    private fun scheduleSleepTimer() {
        // Rescheduled on every applyState. The ticker wakes at expiry and evaluates the timer as
        // mid-sentence.
        sleepTicker?.cancel()
        val timer = state.sleepTimer
        if (!timer.isRunning) return
        val remaining = SleepTimer.remaining(timer, SystemClock.elapsedRealtime())
        sleepTicker = scope.launch {
            delay(remaining)
            evaluateSleepTimer(false)
        }
    }

    private fun setSleepTimer(durationMs: Long) {
        applyState(state.copy(sleepTimer = SleepTimer.start(durationMs, SystemClock.elapsedRealtime(), state.playWhenReady)))
    }

    // ---- Audio items -----------------------------------------------------------------------

    private fun syncAudioPlayer(previous: PlaybackQueueState, next: PlaybackQueueState) {
        val item = next.currentItem
        if (item?.kind == PlaybackKind.AUDIO) {
            // The item is loaded only when its id changes, starting at the state's position. Speed
            // is reapplied when it changed or has drifted from the player's own speed.
            if (audioLoadedId != item.id) {
                audioPlayer.setMediaItem(MediaItem.fromUri(item.source), next.positionMs)
                audioPlayer.prepare()
                audioLoadedId = item.id
            }
            if (previous.speed != next.speed || audioPlayer.playbackParameters.speed != next.speed) audioPlayer.setPlaybackSpeed(next.speed)
            audioPlayer.playWhenReady = exoPlayerPlayWhenReady(item.kind, next.playWhenReady)
        } else if (audioPlayerNeedsTtsHandoverStop(audioPlayer.playbackState, audioPlayer.playWhenReady)) {
            audioPlayer.stop()
            audioPlayer.clearMediaItems()
            audioLoadedId = null
        }
    }

    private fun publishAudio() {
        // Negative (unset) durations are reported as 0, and "paused" follows the requested state,
        // not the player's.
        val item = state.currentItem?.takeIf { it.kind == PlaybackKind.AUDIO }
        PlaybackStateBus.publishAudio(
            if (item == null) PlaybackState.IDLE else PlaybackState(
                Uri.parse(item.source),
                audioPlayer.isPlaying,
                !state.playWhenReady,
                audioPlayer.playbackState == Player.STATE_BUFFERING,
                audioPlayer.currentPosition.coerceAtLeast(0L),
                audioPlayer.duration.takeIf { it >= 0 } ?: 0L,
                audioPlayer.playerError?.message,
            ),
        )
    }

    // ---- Persistence -----------------------------------------------------------------------

    private fun persist(previous: PlaybackQueueState, next: PlaybackQueueState) {
        // Nothing is written before the restore completes, so start-up does not write the default
        // state back. Structural changes replace the durable queue. An item change persists the
        // transition, using the outgoing item's record from the new queue, or null if it was
        // removed. Progress within an item is saved after a delay.
        if (!restored) return
        store.save(next)
        if (queueStructureChanged(previous.queue, next.queue)) {
            val queue = next.queue
            persistence.enqueue { queueRepository.replace(queue, next) }
        }
        val outgoing = previous.currentItem
        val incoming = next.currentItem
        if (outgoing?.id != incoming?.id) {
            val outgoingAfter = next.queue.firstOrNull { it.id == outgoing?.id }
            persistence.enqueue { persistTransition(outgoing, outgoingAfter, previous, incoming, next) }
        } else if (incoming != null && (previous.sentenceIndex != next.sentenceIndex || previous.positionMs != next.positionMs)) {
            scope.launch { persistProgressAfterDelay(!next.playWhenReady, incoming, next.sentenceIndex, next.positionMs) }
        }
    }

    // ---- Publishing ------------------------------------------------------------------------

    private fun publishAll() {
        PlaybackStateBus.publishQueue(state)
        publishAudio()
        publishTts()
        sessionPlayer.publishServiceState()
    }

    internal fun publishTts(message: String? = null) {
        if (message != null) errorMessage = message
        val item = state.currentItem?.takeIf { it.kind == PlaybackKind.TTS }
        // Parsing is started from here too, so the first publish for an item may carry empty
        // ranges until the parse finishes and publishes again.
        if (item != null) ensureSentenceRanges(item)
        val displayed = displayedSentenceIndex(state.sentenceIndex, state.playWhenReady, item?.id, audibleSentenceCursor)
        PlaybackStateBus.publishTts(
            TTSState(
                currentItemId = item?.id,
                isEngineReady = ttsReady,
                isSpeaking = item != null && state.playWhenReady,
                isPaused = item != null && !state.playWhenReady,
                currentText = item?.source.orEmpty(),
                sentences = if (item != null) sentenceRanges else emptyList(),
                currentSentenceIndex = if (item != null) displayed else -1,
                currentWordRange = spokenWordRange.takeIf { spokenWordCursor?.first == item?.id && spokenWordCursor?.second == displayed },
                spokenSentences = if (item != null) spokenSentences else emptyList(),
                currentSpokenOffset = currentSpokenOffset,
                currentSpokenSentenceIndex = speakingCursor?.takeIf { it.first == item?.id }?.second ?: -1,
                reportsWordTiming = wordTimingProbe.reportsWordTiming,
                wordTimingSource = when {
                    // The timing source is "rendered" while a clip plays and "engine" when the
                    // probe confirmed word ranges. Otherwise it is "estimated", which includes an
                    // undecided probe.
                    usingRenderedLane -> "rendered"
                    wordTimingProbe.reportsWordTiming == true -> "engine"
                    else -> "estimated"
                },
                msPerSpeechUnitAt1x = paceCalibrator.msPerUnitAt1x,
                msPerPauseUnitAt1x = paceCalibrator.pauseUnitMsAt1x,
                lastSpokenSentenceIndex = audibleSentenceCursor?.takeIf { it.first == item?.id }?.second ?: -1,
                errorMessage = errorMessage,
            ),
        )
    }

    /** Parses the current item's sentence ranges off the main thread, once per content revision. */
    private fun ensureSentenceRanges(item: PlaybackItem) {
        val revision = item.rangeCacheRevision()
        if (!shouldReparseSentenceRanges(sentenceRangesRevision, revision)) return
        if (!shouldScheduleSentenceRangeParse(sentenceRangesRevision, pendingRangesRevision, revision)) return
        // Ranges are cleared while the parse runs, so the old item's ranges are not published
        // against the new text.
        pendingRangesRevision = revision
        sentenceRanges = emptyList()
        spokenSentences = emptyList()
        scope.launch {
            val (ranges, spoken) = withContext(Dispatchers.Default) {
                val parsed = parseItemSource(item)
                parsed to spokenSentencesProjected(item, parsed, pronunciationRules, Locale.ENGLISH)
            }
            // If the item changed in the meantime, the result is dropped. The pending marker is
            // cleared only if no newer parse has replaced it.
            if (state.currentItem?.rangeCacheRevision() != revision) {
                if (pendingRangesRevision == revision) pendingRangesRevision = ""
                return@launch
            }
            sentenceRanges = ranges
            spokenSentences = spoken
            sentenceRangesRevision = revision
            publishTts()
        }
    }

    // ---- Prepared TTS ----------------------------------------------------------------------

    internal fun applyPreparedTts(prepared: PreparedTtsItem, playNow: Boolean = false, replaceCurrent: Boolean = false) {
        val item = prepared.item
        // A new revision for the current item resets the cached revision, which forces a fresh
        // parse.
        if (item.rangeCacheRevision() != sentenceRangesRevision && state.currentItem?.id == item.id) sentenceRangesRevision = ""
        // Play-now and replace both insert the item at the top as a manual command. Otherwise the
        // item is appended without touching the play state.
        if (replaceCurrent || playNow) {
            dispatchManual(PlaybackCommand.InsertAtTop(item))
        } else {
            dispatch(PlaybackCommand.Append(item))
        }
    }

    internal fun applyPreparedProjection(prepared: PreparedTtsItem, item: PlaybackItem) =
        replaceFootnoteContentIfCurrent(prepared, item)

    private fun handleCommand(action: String, args: Bundle) {
        // Before the restore completes, the command is deferred with a copy of its Bundle and
        // later replayed through this same method.
        if (!restored) {
            val copy = Bundle(args)
            beforeRestore += { handleCommand(action, copy) }
            return
        }
        when (action) {
            CMD_PLAY_TTS -> {
                // A token with no payload drops the command.
                val payload = args.getString(KEY_TEXT_TOKEN)?.let(PlaybackTextIngress::takePayload) ?: return
                // Each replace gets a new sequence number, and its job is kept so later enqueues
                // can wait for it.
                val sequence = ++latestTtsReplaceSequence
                latestReplaceJob = scope.launch {
                    runTtsReplace(
                        sequence,
                        payload.text,
                        args.getString(KEY_TITLE).orEmpty(),
                        args.getString(KEY_ITEM_ID).orEmpty(),
                        args.getInt(KEY_SENTENCE, 0),
                        payload.speechRuns,
                        payload.readerSource,
                        payload.readerKind,
                    )
                }
            }
            CMD_ENQUEUE_TTS -> {
                val payload = args.getString(KEY_TEXT_TOKEN)?.let(PlaybackTextIngress::takePayload) ?: return
                // The enqueue captures the replace job and sequence that are current when it
                // arrives, not when it completes.
                val preceding = latestReplaceJob
                val sequence = latestTtsReplaceSequence
                scope.launch {
                    enqueueTts(
                        preceding,
                        payload.text,
                        args.getString(KEY_TITLE).orEmpty(),
                        args.getString(KEY_ITEM_ID).orEmpty(),
                        payload.speechRuns,
                        payload.readerSource,
                        payload.readerKind,
                        sequence,
                    )
                }
            }
            CMD_UPDATE_EDITABLE_SOURCE -> {
                val text = args.getString(KEY_TEXT_TOKEN)?.let(PlaybackTextIngress::take) ?: return
                // The text is held in memory until its save completes. clearEnqueuedEditableSource
                // is then called on the main thread with the same text.
                enqueuedEditableSource = text
                persistence.enqueue {
                    runCatching { store.saveEditableSource(text) }
                    withContext(Dispatchers.Main) { clearEnqueuedEditableSource(text) }
                }
            }
            CMD_REPROJECT_TEXT -> {
                // Only TTS items whose payload is loaded are reprojected, each on the Default
                // dispatcher.
                val handling = themePreferences.getFootnoteHandling()
                state.queue.filter { it.kind == PlaybackKind.TTS && it.payloadLoaded }.forEach { item ->
                    scope.launch(Dispatchers.Default) { syncFootnoteProjection(item, handling) }
                }
            }
            CMD_REORDER -> dispatch(PlaybackCommand.Reorder(args.getInt(KEY_FROM_INDEX), args.getInt(KEY_TO_INDEX)))
            // The removal is dispatched first, then the item is deleted from the repository in
            // persistence order.
            CMD_REMOVE -> args.getString(KEY_ITEM_ID)?.let { id ->
                dispatch(PlaybackCommand.Remove(id))
                persistence.enqueue { queueRepository.remove(id) }
            }
            CMD_AUTO_ADVANCE -> dispatch(PlaybackCommand.AutoAdvance(args.getBoolean(KEY_ENABLED)))
            CMD_AUTO_REMOVE_COMPLETED -> dispatch(PlaybackCommand.AutoRemoveCompleted(args.getBoolean(KEY_ENABLED)))
            CMD_DEFAULT_VOICE -> {
                // A voice on another engine restarts TextToSpeech before the command is
                // dispatched. Voices are republished now only if the client is ready; otherwise
                // onTtsInit publishes them.
                val voice = voiceFrom(args)
                if (voice != null && voice.enginePackage != ttsEngine) startTts(voice.enginePackage)
                dispatch(PlaybackCommand.DefaultVoice(voice))
                tts?.takeIf { ttsReady }?.let(::publishVoices)
            }
            CMD_ITEM_VOICE -> args.getString(KEY_ITEM_ID)?.let { dispatch(PlaybackCommand.ItemVoice(it, voiceFrom(args))) }
            CMD_PREVIEW_VOICE -> previewVoice(args.getString(KEY_TEXT).orEmpty())
            CMD_SEEK_SENTENCE -> dispatchManual(PlaybackCommand.SentenceStarted(args.getInt(KEY_SENTENCE)))
            CMD_SLEEP_TIMER_SET -> setSleepTimer(args.getLong(KEY_DURATION_MS))
            // An extension adds to the time that remains. For example, 5 minutes left extended by
            // 10 restarts the timer at 15 minutes.
            CMD_SLEEP_TIMER_EXTEND -> setSleepTimer(
                SleepTimer.remaining(state.sleepTimer, SystemClock.elapsedRealtime()) + args.getLong(KEY_DURATION_MS),
            )
            CMD_SLEEP_TIMER_CANCEL -> applyState(state.copy(sleepTimer = SleepTimerState()))
            // The position is passed only when its key is present, so a missing position and a
            // position of 0 are treated differently.
            CMD_SELECT -> args.getString(KEY_ITEM_ID)?.let { id ->
                dispatchManual(PlaybackCommand.Select(id, if (args.containsKey(KEY_POSITION)) args.getLong(KEY_POSITION) else null))
            }
            CMD_PLAY -> dispatchManual(PlaybackCommand.Play)
            CMD_PAUSE -> dispatchManual(PlaybackCommand.Pause)
            CMD_STOP -> dispatchManual(PlaybackCommand.Stop)
            CMD_TOGGLE -> dispatchManual(if (state.playWhenReady) PlaybackCommand.Pause else PlaybackCommand.Play)
            CMD_NEXT -> dispatchManual(PlaybackCommand.Next)
            CMD_PREVIOUS -> dispatchManual(PlaybackCommand.Previous)
            // A missing speed keeps the current speed.
            CMD_SPEED -> dispatch(PlaybackCommand.Speed(args.getFloat(KEY_SPEED, state.speed)))
            // Audio items use the URI as their id and its last path segment as their title. A
            // negative position becomes 0.
            CMD_PLAY_AUDIO -> args.getString(KEY_URI)?.let { uri ->
                val position = args.getLong(KEY_POSITION).coerceAtLeast(0L)
                val item = PlaybackItem(
                    id = uri,
                    title = Uri.parse(uri).lastPathSegment ?: uri,
                    kind = PlaybackKind.AUDIO,
                    source = uri,
                    positionMs = position,
                )
                dispatchManual(PlaybackCommand.InsertAtTop(item.copy(contentRevision = ContentRevision.forItem(item))))
            }
        }
    }

    private fun voiceFrom(args: Bundle): TtsVoicePreference? {
        val name = args.getString(KEY_VOICE_NAME) ?: return null
        return TtsVoicePreference(
            enginePackage = args.getString(KEY_VOICE_ENGINE).orEmpty(),
            voiceName = name,
            localeTag = args.getString(KEY_VOICE_LOCALE).orEmpty(),
            features = args.getStringArrayList(KEY_VOICE_FEATURES).orEmpty().toSet(),
            mayRequireNetwork = args.getBoolean(KEY_VOICE_NETWORK),
        )
    }

    // ---- Listeners -------------------------------------------------------------------------

    private inner class SessionCallback : MediaSession.Callback {
        /**
         * Every controller is accepted with the default commands plus each CUSTOM_ACTIONS entry.
         * An action missing from that list is not offered to controllers.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon().apply {
                CUSTOM_ACTIONS.forEach { add(SessionCommand(it, Bundle.EMPTY)) }
            }.build()
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .build()
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Success is returned at once, even when the command was deferred or dropped.
            handleCommand(customCommand.customAction, args)
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }
    }

    private inner class LiveUtteranceEvents : UtteranceProgressListener() {
        /**
         * Events resolve only for the tracked live id. Preview ids yield their generation from the
         * suffix; for example, "voca-preview-12" gives 12.
         */
        private fun live(id: String?): LiveUtterance? = id?.let { liveUtterances[it] }
        private fun previewGeneration(id: String?): Long? = id?.removePrefix(PREVIEW_PREFIX)?.takeIf { id.startsWith(PREVIEW_PREFIX) }?.toLongOrNull()

        override fun onStart(utteranceId: String?) {
            // The time is read before launching, so dispatch delay does not skew the measured
            // start.
            val at = SystemClock.elapsedRealtime()
            scope.launch { live(utteranceId)?.let { ttsOnStart(it.cursor, at) } }
        }

        override fun onDone(utteranceId: String?) {
            scope.launch {
                // Preview completion is handled first and stops there.
                previewGeneration(utteranceId)?.let { ttsDoneVoicePreviewFinish(it); return@launch }
                live(utteranceId)?.let { ttsOnDone(it.cursor) }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = onError(utteranceId, TextToSpeech.ERROR)

        override fun onError(utteranceId: String?, errorCode: Int) {
            scope.launch {
                previewGeneration(utteranceId)?.let { ttsErrorVoicePreviewFailed(it); return@launch }
                live(utteranceId)?.let { runTtsRecovery(it.cursor, errorCode) }
            }
        }

        override fun onStop(utteranceId: String?, interrupted: Boolean) {
            scope.launch { live(utteranceId)?.let { ttsOnStop(it.cursor) } }
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            // Engine ranges are relative to the submitted text, so the resume offset is added
            // back.
            scope.launch { live(utteranceId)?.let { ttsOnRangeStart(it.cursor, start + it.offset, end + it.offset) } }
        }
    }

    private inner class SpeechPlayerEvents : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Completion and errors apply to the loaded clip's cursor. With no clip loaded they
            // are ignored.
            if (playbackState == Player.STATE_ENDED) loadedCursor?.let { scope.launch { playbackStateChangedSentenceCompleted(it) } }
        }

        override fun onPlayerError(error: PlaybackException) {
            loadedCursor?.let { scope.launch { playerErrorRenderedFailure(it) } }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Only automatic transitions into a queued item matter; seeks and reloads are ignored.
            if (reason != Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) return
            val queued = enqueuedSentence ?: return
            scope.launch {
                when {
                    // A queued entry from an older generation that is not the pending handoff is
                    // stopped. Otherwise the boundary-pause item or the clip itself is adopted.
                    queued.cursor.third != speechGeneration && queuedHandoff !== queued -> mediaItemTransitionStop()
                    mediaItem?.mediaId == BOUNDARY_PAUSE_ID -> mediaItemTransitionBoundaryPause(queued)
                    else -> mediaItemTransitionRenderedSentence(queued)
                }
            }
        }
    }

    private inner class AudioPlayerEvents : Player.Listener {
        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            scope.launch { playWhenReadyChangedAudioPause() }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // The end of an audio item sets the boundary flag, which makes the session report
            // buffering until applyState moves to another item.
            if (playbackState == Player.STATE_ENDED && state.currentItem?.kind == PlaybackKind.AUDIO) {
                awaitingAudioBoundary = true
                scope.launch { playWhenReadyChangedAudioCompletion() }
            }
            publishAudio()
            sessionPlayer.publishServiceState()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            publishAudio()
        }
    }

    /** The player the session shows to controllers: the queue, its cursor and play state. */
    inner class SessionPlayer : SimpleBasePlayer(Looper.getMainLooper()) {
        fun publishServiceState() = invalidateState()

        /**
         * Built fresh from service state each time invalidateState runs. Seeking within an item is
         * offered only for audio. A duration is known only for the current audio item and is
         * converted from milliseconds to microseconds; all others stay unset.
         */
        override fun getState(): State {
            val current = this@VocaPlaybackService.state
            val items = PlaybackMediaItems.from(current, ACCENT_ARGB)
            val audio = current.currentItem?.kind == PlaybackKind.AUDIO
            val commands = Player.Commands.Builder()
                .addAll(
                    Player.COMMAND_PLAY_PAUSE,
                    Player.COMMAND_STOP,
                    Player.COMMAND_SEEK_TO_NEXT,
                    Player.COMMAND_SEEK_TO_PREVIOUS,
                    Player.COMMAND_SEEK_TO_MEDIA_ITEM,
                    Player.COMMAND_SET_SPEED_AND_PITCH,
                    Player.COMMAND_GET_CURRENT_MEDIA_ITEM,
                    Player.COMMAND_GET_TIMELINE,
                    Player.COMMAND_GET_METADATA,
                )
                .addIf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, audio)
                .build()
            val builder = State.Builder()
                .setAvailableCommands(commands)
                .setPlayWhenReady(current.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
                .setPlaybackParameters(PlaybackParameters(current.speed))
                .setPlaylist(
                    items.mapIndexed { index, mediaItem ->
                        val duration = if (audio && index == current.itemIndex && audioPlayer.duration > 0) {
                            audioPlayer.duration * 1000
                        } else {
                            C.TIME_UNSET
                        }
                        MediaItemData.Builder(current.queue[index].id).setMediaItem(mediaItem).setDurationUs(duration).build()
                    },
                )
            if (items.isEmpty()) {
                builder.setPlaybackState(Player.STATE_IDLE)
            } else {
                // The index is clamped into the playlist. The state reads buffering while an audio
                // boundary is awaited and ready otherwise, and TTS position comes from the queue
                // state.
                builder.setCurrentMediaItemIndex(current.itemIndex.coerceIn(0, items.lastIndex))
                    .setPlaybackState(if (awaitingAudioBoundary) Player.STATE_BUFFERING else Player.STATE_READY)
                    .setContentPositionMs(if (audio) audioPlayer.currentPosition.coerceAtLeast(0L) else current.positionMs)
            }
            return builder.build()
        }

        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            dispatchManual(if (playWhenReady) PlaybackCommand.Play else PlaybackCommand.Pause)
            return Futures.immediateVoidFuture()
        }

        override fun handleStop(): ListenableFuture<*> {
            dispatchManual(PlaybackCommand.Stop)
            return Futures.immediateVoidFuture()
        }

        /**
         * Next and previous become queue moves, and in-item seeks become a Seek. Any other seek
         * selects the item at that index, with an unset position passed as null.
         */
        override fun handleSeek(mediaItemIndex: Int, positionMs: Long, seekCommand: Int): ListenableFuture<*> {
            when (seekCommand) {
                Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM -> dispatchManual(PlaybackCommand.Next)
                Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM -> dispatchManual(PlaybackCommand.Previous)
                Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM -> dispatch(PlaybackCommand.Seek(positionMs))
                else -> this@VocaPlaybackService.state.queue.getOrNull(mediaItemIndex)?.let {
                    dispatchManual(PlaybackCommand.Select(it.id, positionMs.takeIf { p -> p != C.TIME_UNSET }))
                }
            }
            return Futures.immediateVoidFuture()
        }

        override fun handleSetPlaybackParameters(playbackParameters: PlaybackParameters): ListenableFuture<*> {
            dispatch(PlaybackCommand.Speed(playbackParameters.speed))
            return Futures.immediateVoidFuture()
        }
    }

    companion object {
        private const val ACCENT_ARGB = 0xFFFFC400.toInt()
        /**
         * How long a rendered-preferred sentence waits for its render before the live fallback
         * starts.
         */
        private const val RENDER_RACE_WAIT_MS = 1_500L
        /**
         * Utterance ids carry these prefixes followed by the generation, which is how callbacks
         * are routed. The boundary-pause media id marks silence items in the speech playlist.
         */
        private const val LIVE_PREFIX = "voca-live-"
        private const val PREVIEW_PREFIX = "voca-preview-"
        private const val BOUNDARY_PAUSE_ID = "voca-boundary-pause"

        private const val COMMAND_PREFIX = "com.belbelio.app.command."
        const val CMD_PLAY_TTS = COMMAND_PREFIX + "PLAY_TTS"
        const val CMD_ENQUEUE_TTS = COMMAND_PREFIX + "ENQUEUE_TTS"
        const val CMD_UPDATE_EDITABLE_SOURCE = COMMAND_PREFIX + "UPDATE_EDITABLE_SOURCE"
        const val CMD_REPROJECT_TEXT = COMMAND_PREFIX + "REPROJECT_TEXT"
        const val CMD_REORDER = COMMAND_PREFIX + "REORDER"
        const val CMD_REMOVE = COMMAND_PREFIX + "REMOVE"
        const val CMD_AUTO_ADVANCE = COMMAND_PREFIX + "AUTO_ADVANCE"
        const val CMD_AUTO_REMOVE_COMPLETED = COMMAND_PREFIX + "AUTO_REMOVE_COMPLETED"
        const val CMD_DEFAULT_VOICE = COMMAND_PREFIX + "DEFAULT_VOICE"
        const val CMD_ITEM_VOICE = COMMAND_PREFIX + "ITEM_VOICE"
        const val CMD_PREVIEW_VOICE = COMMAND_PREFIX + "PREVIEW_VOICE"
        const val CMD_SEEK_SENTENCE = COMMAND_PREFIX + "SEEK_SENTENCE"
        const val CMD_SLEEP_TIMER_SET = COMMAND_PREFIX + "SLEEP_TIMER_SET"
        const val CMD_SLEEP_TIMER_EXTEND = COMMAND_PREFIX + "SLEEP_TIMER_EXTEND"
        const val CMD_SLEEP_TIMER_CANCEL = COMMAND_PREFIX + "SLEEP_TIMER_CANCEL"
        const val CMD_SELECT = COMMAND_PREFIX + "SELECT"
        const val CMD_PLAY = COMMAND_PREFIX + "PLAY"
        const val CMD_PAUSE = COMMAND_PREFIX + "PAUSE"
        const val CMD_STOP = COMMAND_PREFIX + "STOP"
        const val CMD_TOGGLE = COMMAND_PREFIX + "TOGGLE"
        const val CMD_NEXT = COMMAND_PREFIX + "NEXT"
        const val CMD_PREVIOUS = COMMAND_PREFIX + "PREVIOUS"
        const val CMD_SPEED = COMMAND_PREFIX + "SPEED"
        const val CMD_PLAY_AUDIO = COMMAND_PREFIX + "PLAY_AUDIO"

        /**
         * Only these actions are granted to controllers in onConnect.
         */
        private val CUSTOM_ACTIONS = listOf(
            CMD_PLAY_TTS, CMD_ENQUEUE_TTS, CMD_UPDATE_EDITABLE_SOURCE, CMD_REPROJECT_TEXT, CMD_REORDER,
            CMD_REMOVE, CMD_AUTO_ADVANCE, CMD_AUTO_REMOVE_COMPLETED, CMD_DEFAULT_VOICE, CMD_ITEM_VOICE,
            CMD_PREVIEW_VOICE, CMD_SEEK_SENTENCE, CMD_SLEEP_TIMER_SET, CMD_SLEEP_TIMER_EXTEND,
            CMD_SLEEP_TIMER_CANCEL, CMD_SELECT, CMD_PLAY, CMD_PAUSE, CMD_STOP, CMD_TOGGLE, CMD_NEXT,
            CMD_PREVIOUS, CMD_SPEED, CMD_PLAY_AUDIO,
        )

        private const val KEY_TEXT_TOKEN = "text_token"
        private const val KEY_SENTENCE = "sentence"
        private const val KEY_TITLE = "title"
        private const val KEY_ITEM_ID = "item_id"
        private const val KEY_FROM_INDEX = "from_index"
        private const val KEY_TO_INDEX = "to_index"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_VOICE_NAME = "voice_name"
        private const val KEY_VOICE_ENGINE = "voice_engine"
        private const val KEY_VOICE_LOCALE = "voice_locale"
        private const val KEY_VOICE_FEATURES = "voice_features"
        private const val KEY_VOICE_NETWORK = "voice_network"
        private const val KEY_TEXT = "text"
        private const val KEY_URI = "uri"
        private const val KEY_POSITION = "position"
        private const val KEY_DURATION_MS = "duration_ms"
        private const val KEY_SPEED = "speed"

        /** The state a new service starts from before the durable queue is restored. */
        @JvmStatic
        fun createDefault(): PlaybackQueueState = PlaybackQueueState()
    }
}

/** Budget for one live utterance before the watchdog recovers it, from its length and the speed. */
internal fun ttsUtteranceTimeoutMs(length: Int, speed: Float): Long =
    4_000L + (length.coerceAtLeast(0) * 150L / SpeechPace.clampSpeed(speed)).toLong()

/** The queue read at start-up, with the item whose payload was hydrated to start from. */
internal data class DurableQueueLoad(val queue: List<PlaybackItem>, val startItemId: String?)

/**
 * Only the item with the hydrated item's id is replaced. If no id matches, the list is returned
 * unchanged.
 */
internal fun List<PlaybackItem>.withHydratedPayload(hydrated: PlaybackItem): List<PlaybackItem> =
    map { item -> if (item.id == hydrated.id) hydrated else item }

internal fun PlaybackItem.withSpeechRunsRemappedFrom(previous: PlaybackItem): PlaybackItem {
    if (kind != PlaybackKind.TTS || previous.kind != PlaybackKind.TTS) return this
    // Runs are remapped only when both the old and new item are TTS. The revision is then
    // recomputed from the remapped runs, so it matches the new content.
    val remappedRuns = remapUnchangedSpeechRuns(previous.source, source, previous.speechRuns)
    return copy(
        speechRuns = remappedRuns,
        contentRevision = ContentRevision.forTts(
            id = id,
            source = source,
            sentences = sentences,
            speechRuns = remappedRuns,
            rawProvenanceRevision = rawProvenanceRevision,
        ),
    )
}

/**
 * Tries the preferred item first, then later items, then earlier ones nearest first. For example,
 * 5 items with preferred 2 are tried as 2, 3, 4, 1, 0. The first item that already has, or manages
 * to load, its payload is swapped in and becomes the start. If none does, the metadata is returned
 * with no start item.
 */
internal suspend fun hydrateStartupQueue(
    metadata: List<PlaybackItem>,
    preferredIndex: Int,
    loadItem: suspend (String) -> PlaybackItem?,
): DurableQueueLoad {
    if (metadata.isEmpty()) return DurableQueueLoad(emptyList(), null)
    // An out-of-range preference is clamped, so -1 becomes 0 and 9 in a five-item queue becomes 4.
    val preferred = preferredIndex.coerceIn(metadata.indices)
    val order = linkedSetOf(preferred).also {
        it.addAll(preferred + 1..metadata.lastIndex)
        it.addAll(preferred - 1 downTo 0)
    }
    order.forEach { index ->
        val item = metadata[index].takeIf { !it.requiresPayloadHydration } ?: loadItem(metadata[index].id)
        if (item != null && !item.requiresPayloadHydration) {
            return DurableQueueLoad(metadata.withHydratedPayload(item), item.id)
        }
    }
    return DurableQueueLoad(metadata, null)
}

/**
 * Plays the boundary cue only when an auto-advancing completion moves playback
 * to a different item.
 */
internal fun shouldDingBeforeQueueCompletion(
    previous: PlaybackQueueState,
    next: PlaybackQueueState,
    command: PlaybackCommand,
): Boolean =
    (command == PlaybackCommand.Completed || command is PlaybackCommand.SentenceCompleted) &&
        previous.playWhenReady &&
        previous.autoAdvance &&
        next.playWhenReady &&
        previous.currentItem?.id != null &&
        next.currentItem?.id != previous.currentItem?.id

/**
 * Any revision difference forces a parse, including the empty cached revision left after a reset.
 */
internal fun shouldReparseSentenceRanges(cachedRevision: String, itemRevision: String): Boolean =
    cachedRevision != itemRevision

/** Schedule only when the latest payload still lacks an in-flight parser for it. */
internal fun shouldScheduleSentenceRangeParse(
    cachedRevision: String,
    pendingRevision: String,
    itemRevision: String,
): Boolean =
    cachedRevision != itemRevision && pendingRevision != itemRevision

/**
 * True only while an audio item is requested to play.
 */
internal fun audioProgressTrackingRequired(state: PlaybackQueueState): Boolean =
    state.playWhenReady && state.currentItem?.kind == PlaybackKind.AUDIO

/**
 * The size check runs first, so indexing next by previous's indices stays in range. Voice override
 * changes do not count here.
 */
internal fun playbackTimelineChanged(previous: PlaybackQueueState, next: PlaybackQueueState): Boolean =
    previous.itemIndex != next.itemIndex ||
        previous.queue.size != next.queue.size ||
        previous.queue.indices.any { index ->
            val old = previous.queue[index]
            val new = next.queue[index]
            old.id != new.id ||
                old.title != new.title ||
                old.kind != new.kind ||
                old.contentRevision != new.contentRevision
        }

/** Like [playbackTimelineChanged] for the items alone, but a voice override change also counts. */
internal fun queueStructureChanged(previous: List<PlaybackItem>, next: List<PlaybackItem>): Boolean =
    previous.size != next.size ||
        previous.indices.any { index ->
            val old = previous[index]
            val new = next[index]
            old.id != new.id ||
                old.title != new.title ||
                old.kind != new.kind ||
                old.contentRevision != new.contentRevision ||
                old.voiceOverride != new.voiceOverride
        }

/**
 * User navigation, play-state and queue-shaping commands silence a cue that is playing.
 * Completions, speed changes and other settings do not.
 */
internal fun cancelsQueueBoundaryCue(command: PlaybackCommand): Boolean =
    when (command) {
        PlaybackCommand.Play,
        PlaybackCommand.Pause,
        PlaybackCommand.Stop,
        PlaybackCommand.Next,
        PlaybackCommand.Previous,
        is PlaybackCommand.Seek,
        is PlaybackCommand.SentenceStarted,
        is PlaybackCommand.Select,
        is PlaybackCommand.ReplaceQueue,
        is PlaybackCommand.InsertAtTop,
        is PlaybackCommand.Remove,
        is PlaybackCommand.ReplaceItemContent,
        -> true
        else -> false
    }

/**
 * Only the newest replace applies its prepared item.
 */
internal fun isLatestPreparedReplace(sequence: Long, latestReplaceSequence: Long): Boolean =
    sequence == latestReplaceSequence

/** Prepared enqueues older than the latest replace are dropped. */
internal fun shouldApplyPreparedEnqueue(
    sequence: Long,
    latestReplaceSequence: Long,
): Boolean = sequence >= latestReplaceSequence

/**
 * Any non-idle state or pending play counts as the player still holding audio.
 */
internal fun audioPlayerNeedsTtsHandoverStop(
    playbackState: Int,
    playWhenReady: Boolean,
): Boolean = playbackState != Player.STATE_IDLE || playWhenReady

internal fun renderedPlayerNeedsLiveHandoverStop(
    playbackState: Int,
    playWhenReady: Boolean,
    mediaItemCount: Int,
): Boolean = playbackState != Player.STATE_IDLE || playWhenReady || mediaItemCount > 0

/**
 * True while a playing audio item has ended and the next item has not yet taken over.
 */
internal fun shouldKeepAudioBoundaryForeground(
    state: PlaybackQueueState,
    awaitingBoundary: Boolean,
): Boolean = state.currentItem?.kind == PlaybackKind.AUDIO &&
    state.playWhenReady &&
    awaitingBoundary

/**
 * True when the audio player paused by itself on the current item, while the queue still wants to
 * play and no boundary is awaited.
 */
internal fun shouldHonorDeferredAudioPause(
    state: PlaybackQueueState,
    playerIndex: Int,
    playerPlayWhenReady: Boolean,
    awaitingBoundary: Boolean,
): Boolean = state.currentItem?.kind == PlaybackKind.AUDIO &&
    state.playWhenReady &&
    !playerPlayWhenReady &&
    !awaitingBoundary &&
    playerIndex == state.itemIndex

/**
 * The audio player plays only for audio items, whatever is requested.
 */
internal fun exoPlayerPlayWhenReady(kind: PlaybackKind, requested: Boolean): Boolean =
    kind == PlaybackKind.AUDIO && requested

/** Late observations are current only for the latest queue revision and generation. */
internal fun shouldApplyHydratedPayload(
    requestGeneration: Long,
    currentGeneration: Long,
    stateRevisionAtRequest: Long,
    currentStateRevision: Long,
): Boolean = requestGeneration == currentGeneration &&
    stateRevisionAtRequest == currentStateRevision

/** Clamps the requested sentence into the item's sentence range. */
internal fun explicitInitialSentence(requested: Int, sentenceCount: Int): Int =
    requested.coerceIn(0, (sentenceCount - 1).coerceAtLeast(0))

/** Falls back to a legacy key from id, source length and sentence count when no revision is stored. */
private fun PlaybackItem.rangeCacheRevision(): String =
    contentRevision.ifBlank { "legacy:$id:${source.length}:${sentences.size}" }

/**
 * For example, now 10500, start callback 10000 and lead 80 give 580 ms. A result below 0 is
 * clamped to 0.
 */
internal fun liveHighlightElapsedMs(
    nowMs: Long,
    audioStartCallbackMs: Long,
    uiLeadMs: Long,
): Long = (nowMs - audioStartCallbackMs + uiLeadMs).coerceAtLeast(0L)

/** Rewinds [rewindMs] before the last rendered word that starts at or before [spokenOffset]. */
internal fun renderedResumePositionMs(
    timeline: List<EstimatedWord>,
    spokenOffset: Int,
    rewindMs: Long = 1_000L,
): Long = timeline
    .lastOrNull { it.range.first <= spokenOffset }
    ?.let { (it.startMs - rewindMs).coerceAtLeast(0L) }
    ?: 0L

/** Start at the actual first rendered word, not the beginning of its chunk. */
internal fun renderedStartPositionMs(
    timeline: List<EstimatedWord>,
    onsetGuardMs: Long = 60L,
): Long = timeline
    .firstOrNull()
    ?.let { (it.startMs - onsetGuardMs).coerceAtLeast(0L) }
    ?: 0L

/**
 * Prefers the audible cursor while it is on the current item and at, or one
 * sentence behind, the state index.
 */
internal fun displayedSentenceIndex(
    stateIndex: Int,
    playWhenReady: Boolean,
    currentItemId: String?,
    audibleCursor: Pair<String, Int>?,
): Int {
    // For example, state index 4 with audible ("a", 3) while item "a" is playing shows 3. Audible
    // ("a", 2) is too far behind, so 4 is shown. While paused, the state index is always used.
    val audible = audibleCursor?.takeIf {
        playWhenReady && it.first == currentItemId &&
            (it.second == stateIndex || it.second == stateIndex - 1)
    }
    return audible?.second ?: stateIndex
}

/** Maps a displayed word range to the start of the spoken word at the same position. */
internal fun spokenOffsetForDisplayedRange(
    displayedRange: IntRange?,
    spokenWords: List<IntRange?>,
    displayedWords: List<IntRange?>,
): Int {
    // The first displayed word that overlaps the range selects the spoken word at the same index.
    // With no overlap the index is -1 and the offset is 0.
    if (displayedRange == null) return 0
    val index = displayedWords.indexOfFirst { candidate ->
        candidate != null && candidate.first <= displayedRange.last && displayedRange.first <= candidate.last
    }
    return spokenWords.getOrNull(index)?.first ?: 0
}

internal fun validQueueTransitionIndex(index: Int, queueSize: Int): Boolean =
    index in 0 until queueSize

/**
 * Requires a non-empty range that lies inside the utterance. For example, (0, 5) in a 5-character
 * utterance is valid, but (5, 5) is not.
 */
internal fun isValidTtsRange(start: Int, endExclusive: Int, utteranceLength: Int): Boolean =
    start >= 0 && start < endExclusive &&
        endExclusive <= utteranceLength

/** Positions within 150 ms of the duration count as the end of the item. */
internal fun isAtAudioItemEnd(positionMs: Long, durationMs: Long): Boolean =
    durationMs > 0L && positionMs >= durationMs - 150L

/**
 * Projects one source into engine speech, sentences and role runs; returns null
 * when nothing is left to speak.
 */
internal fun prepareTtsItem(
    rawText: String,
    requestedTitle: String?,
    itemId: String,
    requestedSentence: Int,
    footnoteHandling: FootnoteHandling,
    speechRuns: List<SpeechRun> = emptyList(),
    readerSource: String = "",
    readerKind: String = "",
): PreparedTtsItem? {
    // Markdown reader sources take their own path when the kind is MARKDOWN and the source is not
    // blank. The chosen footnote handling is copied onto that result.
    val markdownDocument = readerSource
        .takeIf { it.isNotBlank() && readerKind == "MARKDOWN" }
        ?.let { markdownPlaybackDocument(it, footnoteHandling) }
    markdownDocument?.let { document ->
        return preparedMarkdownItem(
            document = document,
            requestedTitle = requestedTitle,
            itemId = itemId,
            requestedSentence = requestedSentence,
            readerSource = readerSource,
            readerKind = readerKind,
        )?.copy(footnoteHandling = footnoteHandling)
    }
    // The presence of this marker character selects the PDF projection, which applies footnote
    // handling on its own.
    val isPdf = rawText.contains('\ue000')
    val spoken = if (isPdf) {
        projectPdfPlaybackText(rawText, footnoteHandling)
    } else if (speechRuns.isEmpty()) {
        PlainTextNormalizer.normalize(rawText)
    } else {
        rawText
    }
    if (spoken.isBlank()) return null
    // Runs are validated as they stand when the text is unchanged, and remapped onto the changed
    // text otherwise.
    val sourceRuns = if (spoken == rawText) {
        validatedSpeechRuns(rawText, speechRuns)
    } else {
        remapUnchangedSpeechRuns(rawText, spoken, speechRuns)
    }
    // PDF text skips the footnote projection, since it has already been through one.
    val projection = if (isPdf) {
        RoleAwareText(spoken, sourceRuns)
    } else {
        projectFootnotesRoleAware(spoken, footnoteHandling, sourceRuns)
    }
    val engineSpeech = projection.text
    if (engineSpeech.isBlank()) return null
    val engineRuns = projection.runs
    val parsed = SentenceParser.parse(engineSpeech)
    val sentences = parsed.map { it.text }
    // Without an id, a name-based UUID is derived from the spoken text's UTF-8 bytes, so the same
    // text always gets the same id.
    val id = itemId.ifBlank { UUID.nameUUIDFromBytes(engineSpeech.toByteArray(Charsets.UTF_8)).toString() }
    // The title is the requested one trimmed to 200 characters, else the first line trimmed to
    // 160, else a fixed default.
    val title = requestedTitle?.trim()?.take(200)?.takeIf { it.isNotBlank() }
        ?: engineSpeech.lineSequence().firstOrNull()?.trim()?.take(160)?.takeIf { it.isNotBlank() }
        ?: "VOCA reading"
    val explicitSentence = explicitInitialSentence(requestedSentence, sentences.size)
    // Raw speech is kept for PDFs, and otherwise only when footnote projection changed the text.
    // In every other case it is empty and no raw runs are stored.
    val rawSpeech = if (isPdf) rawText else if (engineSpeech != spoken) spoken else ""
    val storedRuns = if (isPdf) validatedSpeechRuns(rawText, speechRuns) else {
        if (engineSpeech == spoken) emptyList() else sourceRuns
    }
    val sourceRevision = ContentRevision.forRawSpeech(rawSpeech, storedRuns)
    return PreparedTtsItem(
        PlaybackItem(
            id = id,
            title = title,
            kind = PlaybackKind.TTS,
            source = engineSpeech,
            sentences = sentences,
            sentenceIndex = explicitSentence,
            rawSource = rawSpeech,
            contentRevision = ContentRevision.forTts(
                id = id,
                source = engineSpeech,
                sentences = sentences,
                speechRuns = engineRuns,
                rawProvenanceRevision = sourceRevision,
            ),
            speechRuns = engineRuns,
            rawSpeechRuns = storedRuns,
            rawProvenanceRevision = sourceRevision,
            readerSource = readerSource,
            readerKind = if (readerSource.isNotBlank()) readerKind else "",
        ),
        parsed,
        footnoteHandling,
    )
}

/**
 * Markdown sentences are derived from the document's projected speech text.
 */
private fun preparedMarkdownItem(
    document: MarkdownDocument,
    requestedTitle: String?,
    itemId: String,
    requestedSentence: Int,
    readerSource: String,
    readerKind: String,
): PreparedTtsItem? {
    // No raw source or raw runs are kept, and the raw revision is computed from empty values.
    val spoken = document.speechText
    if (spoken.isBlank()) return null
    val engineRuns = validatedSpeechRuns(spoken, document.speechRuns)
    val parsed = SentenceParser.parse(spoken)
    val sentences = parsed.map { it.text }
    val id = itemId.ifBlank { UUID.nameUUIDFromBytes(spoken.toByteArray(Charsets.UTF_8)).toString() }
    val title = requestedTitle?.trim()?.take(200)?.takeIf { it.isNotBlank() }
        ?: spoken.lineSequence().firstOrNull()?.trim()?.take(160)?.takeIf { it.isNotBlank() }
        ?: "VOCA reading"
    val rawRevision = ContentRevision.forRawSpeech("", emptyList())
    val item = PlaybackItem(
        id = id,
        title = title,
        kind = PlaybackKind.TTS,
        source = spoken,
        sentences = sentences,
        sentenceIndex = explicitInitialSentence(requestedSentence, sentences.size),
        rawSource = "",
        contentRevision = ContentRevision.forTts(id, spoken, sentences, engineRuns, rawRevision),
        speechRuns = engineRuns,
        rawSpeechRuns = emptyList(),
        rawProvenanceRevision = rawRevision,
        readerSource = readerSource,
        readerKind = readerKind,
    )
    return PreparedTtsItem(item, parsed)
}

internal fun sentenceLocalSpeechRuns(
    item: PlaybackItem,
    sentenceIndex: Int,
    sentence: String,
    parsedRanges: List<TextRange>,
): List<SpeechRun> {
    // An item with no runs, or an index outside its sentences, yields no runs.
    if (item.speechRuns.isEmpty() || sentenceIndex !in item.sentences.indices) return emptyList()
    // A parsed range is used only when its text, bounds and length all match the source at that
    // position.
    val range = parsedRanges.getOrNull(sentenceIndex)
        ?.takeIf {
            it.text == sentence &&
                it.start >= 0 &&
                it.end <= item.source.length &&
                it.end - it.start == sentence.length &&
                item.source.regionMatches(it.start, sentence, 0, sentence.length)
        }
    // Without a trusted parsed range, locate the sentence by scanning the source in order.
    val start = range?.start ?: run {
        var search = 0
        var found = -1
        // For example, source "A. B." with sentences "A." and "B.": "A." is found at 0, the search
        // moves to 2, and "B." is found at 3, giving the range 3 to 5. A sentence that cannot be
        // found in order yields no runs.
        for (index in 0..sentenceIndex) {
            val match = item.source.indexOf(item.sentences[index], search)
            if (match < 0) return emptyList()
            found = match
            search = match + item.sentences[index].length
        }
        // The sentence passed in must also equal the stored sentence at that index.
        if (item.sentences[sentenceIndex] != sentence) return emptyList()
        found
    }
    val end = range?.end ?: start + sentence.length
    return sentenceSpeechRuns(item.speechRuns, start, end)
}
