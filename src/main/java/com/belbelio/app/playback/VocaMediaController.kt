/*
 * Connects in the background to the media session of VocaPlaybackService and turns the
 * controller's player into two observable flows, one for audio and one for the whole session.
 * Commands pass through withController: with no controller they are queued and a connection is
 * started, and once finishConnection succeeds the queue is replayed on the main thread and state
 * is published. Every command method except seekTo becomes a custom session command, sent only if
 * the session advertises it. connectionLock guards future, controller and pending, and a
 * disconnect or failed connection clears them and retries after RECONNECT_DELAY_MS.
 */
package com.belbelio.app.playback

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken

import com.google.common.util.concurrent.ListenableFuture

import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.service.VocaPlaybackService
import com.belbelio.app.tts.domain.model.PlaybackState
import com.belbelio.app.tts.domain.model.SystemTtsVoiceState
import com.belbelio.app.tts.domain.model.TTSState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * How often the media controller needs refreshing: every 500 ms while audio is playing, every
 * second while a sleep timer runs, and otherwise never ([Long.MAX_VALUE]).
 */
fun controllerRefreshIntervalMs(queue: PlaybackQueueState): Long =
    when {
        // The first matching branch wins, so audio that should play gets 500 ms even while a sleep
        // timer runs, whereas a paused audio item with a running timer falls through to 1 000 ms.
        queue.playWhenReady && queue.currentItem?.kind == PlaybackKind.AUDIO -> 500L
        queue.sleepTimer.isRunning -> 1_000L
        else -> Long.MAX_VALUE
    }

@SuppressLint("UnsafeOptInUsageError") class VocaMediaController(context: Context, private val scope: CoroutineScope) {
    private val appContext = context.applicationContext
    private val sessionToken = SessionToken(appContext, ComponentName(appContext, VocaPlaybackService::class.java))
    private val connectionLock = Any()
    /**
     * Commands waiting for a controller, guarded by connectionLock and capped at
     * MAX_PENDING_COMMANDS.
     */
    private val pending = ArrayDeque<(MediaController) -> Unit>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val mutableConnected = MutableStateFlow(false)
    private val mutableAudio = MutableStateFlow(PlaybackState.IDLE)
    private val mutableState = MutableStateFlow(SessionPlaybackState())
    /**
     * Rebuilt lazily by timelineProjection and emptied on a timeline event or a disconnect, so it
     * never outlives the item list it was built from.
     */
    private var cachedTimeline = emptyList<SessionTimelineItem>()
    val connected: StateFlow<Boolean> = mutableConnected.asStateFlow()
    val audio: StateFlow<PlaybackState> = mutableAudio.asStateFlow()
    val state: StateFlow<SessionPlaybackState> = mutableState.asStateFlow()
    /**
     * playbackState and sessionPlaybackState return the same flows as audio and state; the next
     * three read PlaybackStateBus directly and so do not depend on the connection.
     */
    val playbackState: StateFlow<PlaybackState> get() = audio
    val sessionPlaybackState: StateFlow<SessionPlaybackState> get() = state
    val ttsState: StateFlow<TTSState> get() = PlaybackStateBus.tts
    val playbackQueueState: StateFlow<PlaybackQueueState> get() = PlaybackStateBus.queue
    val systemTtsVoices: StateFlow<SystemTtsVoiceState> get() = PlaybackStateBus.voices
    /**
     * Started eagerly in scope, so it holds 0 until the first publish and then follows audio.
     */
    val currentPositionMsFlow: StateFlow<Long> =
        audio.map { it.currentPositionMs }.stateIn(scope, SharingStarted.Eagerly, 0L)

    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    /**
     * Written by offerText on the caller's thread and read by publish on the main thread; while
     * set it takes precedence over the player's own error in both flows.
     */
    @Volatile private var commandError: String? = null

    init {
        // Posted so the controller is built on the main looper, not on the constructing thread.
        mainHandler.post { connect() }
        scope.launch(Dispatchers.Main) {
            // Republish the controller state periodically; restarts whenever the queue state changes.
            PlaybackStateBus.queue.collectLatest {
                while (isActive) {
                    // The controller is read under the lock, and while it is null nothing is
                    // published.
                    synchronized(connectionLock) { controller }?.let(::publish)
                    delay(controllerRefreshIntervalMs(it))
                }
            }
        }
    }

    private fun connect() {
        synchronized(connectionLock) {
            // Only one attempt at a time: a pending future or a live controller makes this a
            // no-op, which is why withController may post connect freely.
            if (future != null || controller != null) return
            val connecting = MediaController.Builder(appContext, sessionToken)
                .setListener(object : MediaController.Listener {
                    override fun onDisconnected(mediaController: MediaController) {
                        var shouldReconnect = false
                        synchronized(connectionLock) {
                            // Callbacks from a controller that is no longer the current one are
                            // ignored; only the current one clears state and schedules a
                            // reconnect.
                            if (controller !== mediaController) return
                            controller = null
                            future = null
                            shouldReconnect = true
                            cachedTimeline = emptyList()
                            mutableConnected.value = false
                            mutableState.value = mutableState.value.copy(connected = false)
                        }
                        // The reconnect is posted outside the lock, after RECONNECT_DELAY_MS.
                        if (shouldReconnect) mainHandler.postDelayed({ connect() }, RECONNECT_DELAY_MS)
                    }
                })
                .buildAsync()
            future = connecting
            // The listener runs on the main executor once the future completes.
            connecting.addListener({ finishConnection(connecting) }, appContext.mainExecutor)
        }
    }

    private fun finishConnection(connecting: ListenableFuture<MediaController>) {
        // get() on an already completed future; a failure or cancellation of the build lands in
        // onFailure.
        runCatching { connecting.get() }
            .onSuccess { mediaController ->
                val queued: List<(MediaController) -> Unit>
                synchronized(connectionLock) {
                    // A controller from an attempt that is no longer the current future is
                    // released instead of installed.
                    if (future !== connecting) { mediaController.release(); return }
                    controller = mediaController
                    mutableConnected.value = true
                    mediaController.addListener(ControllerEvents())
                    // The pending snapshot is taken and cleared under the lock, so later commands
                    // follow the live-controller path instead of this replay.
                    queued = pending.toList()
                    pending.clear()
                }
                mainHandler.post {
                    // If the controller changed between install and this post, each queued command
                    // is sent back through withController, which queues it again or targets the
                    // new controller.
                    if (synchronized(connectionLock) { controller } !== mediaController) {
                        queued.forEach(::withController)
                        return@post
                    }
                    // Replays queued commands in the order they were queued, then publishes the
                    // fresh state.
                    queued.forEach { it(mediaController) }
                    publish(mediaController)
                }
            }
            .onFailure {
                // Only the current attempt reacts; clearing future lets the delayed connect start
                // a new build.
                val reconnect = synchronized(connectionLock) {
                    if (future !== connecting) return@synchronized false
                    future = null
                    mutableConnected.value = false
                    mutableState.value = mutableState.value.copy(connected = false)
                    true
                }
                if (reconnect) mainHandler.postDelayed({ connect() }, RECONNECT_DELAY_MS)
            }
    }

    private fun withController(block: (MediaController) -> Unit) {
        val active = synchronized(connectionLock) {
            controller ?: run {
                // When full, the oldest command is dropped: a 65th queued command evicts the
                // first.
                if (pending.size == MAX_PENDING_COMMANDS) pending.removeFirst()
                pending.addLast(block)
                null
            }
        }
        // Identity is checked again when the post runs, so a block whose controller was replaced
        // meanwhile is re-dispatched rather than run on a stale one.
        if (active != null) mainHandler.post {
            if (synchronized(connectionLock) { controller } !== active) { withController(block); return@post }
            block(active)
        }
        else mainHandler.post { connect() }
    }

    private fun publish(player: Player) {
        // Items with the voca-tts scheme report a null uri, so only real audio URIs reach the
        // audio state.
        val uri = player.currentMediaItem?.localConfiguration?.uri?.takeIf { it.scheme != "voca-tts" }
        // A negative duration, which the player reports when it is unknown, becomes 0.
        val duration = player.duration.takeIf { it >= 0 } ?: 0L
        // The paused flag means items exist but playWhenReady is false; position is floored at 0.
        mutableAudio.value = PlaybackState(uri, player.isPlaying, player.mediaItemCount > 0 && !player.playWhenReady, player.playbackState == Player.STATE_BUFFERING, player.currentPosition.coerceAtLeast(0L), duration, commandError ?: player.playerError?.message)
        // Sentence, speed, auto flags and sleep-timer fields come from the bus queue at publish
        // time, not from the player.
        val queue = PlaybackStateBus.queue.value
        val timeline = timelineProjection(player)
        mutableState.value = SessionPlaybackState(
            connected = true,
            timeline = timeline,
            currentItemIndex = player.currentMediaItemIndex,
            currentMediaId = player.currentMediaItem?.mediaId,
            isPlaying = player.isPlaying,
            playWhenReady = player.playWhenReady,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            durationMs = duration,
            currentSentenceIndex = queue.sentenceIndex,
            sentenceCount = queue.currentItem?.playableSentenceCount ?: 0,
            canSkipPrevious = player.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS) || player.sessionCommandAvailable("com.belbelio.app.command.PREVIOUS"),
            canSkipNext = player.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT) || player.sessionCommandAvailable("com.belbelio.app.command.NEXT"),
            canSeek = player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM),
            canPlayPause = player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE) || player.sessionCommandAvailable("com.belbelio.app.command.PLAY") || player.sessionCommandAvailable("com.belbelio.app.command.PAUSE"),
            canSelectQueueItem = player.sessionCommandAvailable("com.belbelio.app.command.SELECT"),
            autoAdvance = queue.autoAdvance,
            autoRemoveCompleted = queue.autoRemoveCompleted,
            speed = queue.speed,
            sleepTimerRemainingMs = SleepTimer.remaining(queue.sleepTimer, SystemClock.elapsedRealtime()),
            sleepTimerRunning = queue.sleepTimer.isRunning,
            error = commandError ?: player.playerError?.message,
        )
    }

    private fun timelineProjection(player: Player): List<SessionTimelineItem> {
        // A changed item count forces a rebuild; a list of the same size is reused until
        // ControllerEvents clears it.
        if (cachedTimeline.size != player.mediaItemCount) cachedTimeline = emptyList()
        if (cachedTimeline.isEmpty() && player.mediaItemCount > 0) {
            cachedTimeline = List(player.mediaItemCount) { index ->
                val item = player.getMediaItemAt(index)
                val metadata = item.mediaMetadata
                SessionTimelineItem(
                    mediaId = item.mediaId,
                    title = (metadata.displayTitle ?: metadata.title)?.toString().orEmpty(),
                    subtitle = metadata.subtitle?.toString(),
                )
            }
        }
        return cachedTimeline
    }

    private fun Player.sessionCommandAvailable(action: String): Boolean =
        (this as? MediaController)?.availableSessionCommands?.contains(SessionCommand(action, Bundle.EMPTY)) == true

    /**
     * Hands the text to PlaybackTextIngress and returns its token, or null when refused, so the
     * caller sends nothing.
     */
    private fun offerText(
        text: String,
        speechRuns: List<SpeechRun> = emptyList(),
        readerSource: String = "",
        readerKind: String = "",
    ): String? =
        com.belbelio.app.playback.PlaybackTextIngress.tryOffer(text, speechRuns, readerSource, readerKind)
            .onSuccess {
                val previous = commandError
                commandError = null
                // The published error is cleared only if it still shows the old command error, so
                // a player error published since is kept.
                if (previous != null && mutableState.value.error == previous) {
                    mutableState.value = mutableState.value.copy(error = null)
                }
            }
            .getOrElse {
                // A failure without a message gets a fixed fallback text, which is published
                // straight away.
                commandError = it.message ?: "This document cannot be added to the playback queue."
                mutableState.value = mutableState.value.copy(error = commandError)
                null
            }

    /**
     * A null voice yields an empty bundle, so the service receives no voice keys.
     */
    private fun voiceBundle(voice: TtsVoicePreference?) = Bundle().apply {
        if (voice == null) return@apply
        putString("voice_name", voice.voiceName)
        putString("voice_engine", voice.enginePackage)
        putString("voice_locale", voice.localeTag)
        putStringArrayList("voice_features", ArrayList(voice.features))
        putBoolean("voice_network", voice.mayRequireNetwork)
    }

    fun playTts(
        text: String,
        sentence: Int,
        title: String? = null,
        speechRuns: List<SpeechRun> = emptyList(),
        itemId: String = "",
        readerSource: String = "",
        readerKind: String = "",
    ) {
        // Only the token returned by offerText goes in the bundle, never the text itself.
        val token = offerText(text, speechRuns, readerSource, readerKind) ?: return
        custom("com.belbelio.app.command.PLAY_TTS", Bundle().apply {
            putString("text_token", token)
            putInt("sentence", sentence)
            title?.let { putString("title", it) }
            // A blank itemId leaves item_id out of the bundle altogether.
            if (itemId.isNotBlank()) putString("item_id", itemId)
        })
    }

    fun enqueueTts(itemId: String, title: String, text: String, speechRuns: List<SpeechRun> = emptyList(), readerSource: String = "", readerKind: String = "") {
        val token = offerText(text, speechRuns, readerSource, readerKind) ?: return
        custom("com.belbelio.app.command.ENQUEUE_TTS", Bundle().apply {
            putString("item_id", itemId); putString("title", title); putString("text_token", token)
        })
    }

    fun updateEditableSource(text: String) {
        val token = offerText(text)
            ?: return
        custom("com.belbelio.app.command.UPDATE_EDITABLE_SOURCE", Bundle().apply { putString("text_token", token) })
    }

    fun reprojectText() = custom("com.belbelio.app.command.REPROJECT_TEXT")

    fun reorderQueue(fromIndex: Int, toIndex: Int) {
        custom("com.belbelio.app.command.REORDER", Bundle().apply { putInt("from_index", fromIndex); putInt("to_index", toIndex) })
    }

    fun removeQueueItem(itemId: String) = custom("com.belbelio.app.command.REMOVE", Bundle().apply { putString("item_id", itemId) })

    fun setAutoRemoveCompleted(enabled: Boolean) = custom("com.belbelio.app.command.AUTO_REMOVE_COMPLETED", Bundle().apply {
        putBoolean("enabled", enabled)
    })

    fun setDefaultVoice(voice: TtsVoicePreference?) = custom("com.belbelio.app.command.DEFAULT_VOICE", voiceBundle(voice))

    fun setItemVoice(itemId: String, voice: TtsVoicePreference?) = custom("com.belbelio.app.command.ITEM_VOICE", voiceBundle(voice).apply {
        putString("item_id", itemId)
    })

    fun previewVoice(text: String = "This is a preview of the selected voice.") = custom("com.belbelio.app.command.PREVIEW_VOICE", Bundle().apply {
        // Preview text is cut to its first 500 characters.
        putString("text", text.take(500))
    })

    fun playAudio(uri: Uri, position: Long) {
        custom("com.belbelio.app.command.PLAY_AUDIO", Bundle().apply { putString("uri", uri.toString()); putLong("position", position) })
    }

    fun seekToSentence(index: Int) = custom("com.belbelio.app.command.SEEK_SENTENCE", Bundle().apply { putInt("sentence", index) })

    fun setSleepTimer(durationMs: Long) = custom("com.belbelio.app.command.SLEEP_TIMER_SET", Bundle().apply {
        // Durations are raised to at least 1 ms, so 0 or a negative value is sent as 1.
        putLong("duration_ms", durationMs.coerceAtLeast(1L))
    })
    fun extendSleepTimer(durationMs: Long) = custom("com.belbelio.app.command.SLEEP_TIMER_EXTEND", Bundle().apply {
        putLong("duration_ms", durationMs.coerceAtLeast(1L))
    })
    fun cancelSleepTimer() = custom("com.belbelio.app.command.SLEEP_TIMER_CANCEL")
    /**
     * Uses the player's own seek command; when unavailable the call does nothing, and a negative
     * position is sent as 0.
     */
    fun seekTo(positionMs: Long) = withController {
        if (it.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) it.seekTo(positionMs.coerceAtLeast(0L))
    }
    fun selectQueueItem(itemId: String, positionMs: Long? = null) = custom("com.belbelio.app.command.SELECT", Bundle().apply {
        // item_id is always set; position is added only when given, floored at 0.
        putString("item_id", itemId); positionMs?.let { putLong("position", it.coerceAtLeast(0L)) }
    })

    fun previous() {
        custom("com.belbelio.app.command.PREVIOUS")
    }
    fun next() {
        custom("com.belbelio.app.command.NEXT")
    }
    fun play() {
        custom("com.belbelio.app.command.PLAY")
    }
    fun pause() {
        custom("com.belbelio.app.command.PAUSE")
    }
    fun stop() {
        custom("com.belbelio.app.command.STOP")
    }
    fun togglePlayPause() {
        custom("com.belbelio.app.command.TOGGLE")
    }
    fun setSpeed(speed: Float) = custom("com.belbelio.app.command.SPEED", Bundle().apply {
        // Speed is clamped by PlaybackSpeed.clamp before it is sent.
        putFloat("speed", PlaybackSpeed.clamp(speed))
    })

    fun setAutoAdvance(enabled: Boolean) = custom("com.belbelio.app.command.AUTO_ADVANCE", Bundle().apply { putBoolean("enabled", enabled) })

    private fun custom(action: String, args: Bundle = Bundle.EMPTY) {
        withController {
            val command = SessionCommand(action, Bundle.EMPTY)
            // An action the session does not advertise is dropped without any error being
            // published.
            if (it.availableSessionCommands.contains(command)) it.sendCustomCommand(command, args)
        }
    }

    inner class ControllerEvents : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            // Emptying the cache first makes the publish below rebuild the timeline from the
            // changed player.
            if (events.contains(Player.EVENT_TIMELINE_CHANGED)) cachedTimeline = emptyList()
            publish(player)
        }
    }

    private companion object {
        /**
         * Wait before retrying after a disconnect or a failed connection.
         */
        const val RECONNECT_DELAY_MS = 500L
        /**
         * Cap on queued commands; beyond it the oldest is dropped.
         */
        const val MAX_PENDING_COMMANDS = 64
    }
}
