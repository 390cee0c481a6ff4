/*
 * Bundles many small callbacks into one class: each instance keeps an integer kind and a single
 * target, and every interface method casts the target to the type it needs and, where it has a
 * when, branches on the kind. The constructor picks the behavior, either from an explicit kind or
 * implicitly: the event-time constructors set kinds 20 and 21, and the function constructor sets
 * 25. Kinds not listed in a method's when fall through to its else branch. The adapter holds no
 * mutable state of its own; all effects land on the target or on the objects passed in.
 */
package subtitle

import util.Assertions
import util.Consumer
import util.IterationFinishedEvent
import util.ListenerEvent
import util.Logger
import util.ParsableByteArray

import extractor.PayloadConsumer

import nodes.CommentNode
import nodes.DataNode
import nodes.Node
import nodes.TextNode

import session.CommandButton
import session.ConnectionState
import session.ControllerImpl
import session.ControllerTask
import session.PlayerTask
import session.PositionInfoUtil
import session.SessionError
import session.SessionImpl
import session.SessionPlayer
import session.SessionPositionInfo
import session.SessionResult
import session.SessionStub
import session.SessionTask
import session.SessionToken
import session.ToggleHandler

import state.DocumentSource

import reader.SeiReader

import traversal.NodeVisitor

import player.DecoderCounters
import player.PlayerState

import analytics.EventTime
import app.media.MediaEvent

import immutable.ImmutableArrayList
import immutable.ImmutableSequence
import immutable.ListBuilder

import codec.CodecInfo
import codec.CodecScorer
import codec.CodecUtil

import collectionutil.CollectionSizes

import cues.CueGroup

import cueutil.CueEncoder

import futures.ImmediateResult

import registry.ListenerRegistry

import selection.SelectionParameters
import selection.TrackInfo
import selection.TrackSelectionFactory

import maps.MapBuilder

import captions.CaptionUtil
import captions.TrackOutput

import results.ResultCallback

import android.app.PendingIntent
import android.media.session.MediaController
import android.os.Bundle
import android.os.Looper
import android.os.RemoteException
import android.view.Surface

import androidx.media3.common.E0_2
import androidx.media3.common.S_2
import androidx.media3.common.a0_2
import androidx.media3.common.b0_2
import androidx.media3.common.e0_2
import androidx.media3.common.n_2
import androidx.media3.common.p_2
import androidx.media3.common.v0_2

import java.util.Objects

class ListenerAdapter : Consumer, PayloadConsumer, NodeVisitor, SessionTask, ControllerTask, PlayerTask, ListenerEvent, CodecScorer, TrackSelectionFactory, IterationFinishedEvent, ResultCallback {
    /**
     * Read only by accept, execute, invoke and applyTo to choose a branch; the other methods
     * ignore it.
     */
    val kind: Int
    /**
     * Each method casts this to its own expected type, so a target of the wrong type fails with
     * ClassCastException at call time.
     */
    val target: Any?

    // The first argument is ignored.
    constructor(tag: Int, kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /**
     * Kind 20 matches the branch in invoke that adds the decoder counters to running totals;
     * eventTime is not stored.
     */
    constructor(eventTime: EventTime?, counters: DecoderCounters?) {
        this.kind = 20
        this.target = counters
    }

    /**
     * Neither eventTime nor time is kept; only the target survives, under kind 21.
     */
    constructor(eventTime: EventTime?, target: Any?, time: Long) {
        this.kind = 21
        this.target = target
    }

    /**
     * Stores the two-argument function as the target under kind 25.
     */
    constructor(function: Function2<*, *, *>?) {
        this.kind = 25
        this.target = function
    }

    /**
     * Only the player is forwarded to the target consumer; controllerInfo is dropped.
     */
    override fun run(player: SessionPlayer?, controllerInfo: ToggleHandler?) {
        (target as Consumer).accept(player)
    }

    override fun accept(o: Any?) {
        when (this.kind) {
            0 -> {
                // Kind 0 always appends the encoded sample to the buffer's list, but outputs it
                // only if no seek time is set or the sample is at or after it: with seek 5000000
                // us, a sample at 4000000 us is stored but not output.
                val info = o as MediaPositionInfo
                val buffer = target as SampleBuffer
                val timeUs = info.timeUs
                val bytes = CueEncoder.encode(info.items, info.durationUs)
                val sample = EncodedSample(bytes, timeUs)
                buffer.samples.add(sample)
                val seekTimeUs = buffer.seekTimeUs
                // -9223372036854775807L marks an unset time
                if (seekTimeUs == -9223372036854775807L || info.timeUs >= seekTimeUs) {
                    buffer.output(sample)
                }
            }

            // Kind 1 gathers each position info into the builder in call order.
            1 -> {
                val info = o as MediaPositionInfo
                val builder = target as ListBuilder
                builder.add(info)
            }

            else -> {
                // Every other kind sets the target surface, which may be null, on the player
                // passed in.
                val surface = target as Surface?
                (o as SessionPlayer).setVideoSurface(surface)
            }
        }
    }

    /**
     * Emits one TrackInfo per index from 0 up to group.a, each paired with support[index]; support
     * must hold at least that many entries or the loop throws ArrayIndexOutOfBoundsException.
     */
    override fun createTrackSelections(rendererIndex: Int, group: E0_2, support: IntArray): ImmutableArrayList {
        val builder = ImmutableSequence.builder()
        var index = 0
        while (index < group.a) {
            val trackSupport = support[index]
            // All entries share the same parameters object taken from the target.
            val parameters = target as SelectionParameters
            builder.add(TrackInfo(rendererIndex, group, index, parameters, trackSupport))
            index++
        }
        return builder.build()
    }

    /**
     * The target's value must be a one-argument function; the result is passed to it unchanged.
     */
    override fun onResult(result: Any?) {
        ((target as DocumentSource).value as (Any?) -> Any?).invoke(result)
    }

    override fun execute(sessionImpl: SessionImpl, controllerInfo: ToggleHandler?, sequenceNumber: Int): Any? {
        val task = target
        when (this.kind) {
            // Kind 11 runs the wrapped player task and sends result code 0 under the same sequence
            // number only while the session is not released; EMPTY is returned either way, so a
            // released session sends no reply.
            11 -> {
                if (!sessionImpl.isReleased()) {
                    val player = sessionImpl.playerWrapper
                    (task as PlayerTask).run(player, controllerInfo)
                    SessionStub.sendResult(controllerInfo, sequenceNumber, SessionResult(0))
                }
                return ImmediateResult.EMPTY
            }

            else -> {
                // All other kinds delegate to the callback's onSetRating with the resolved
                // controller info, and a null future fails the not-null check with the given
                // message.
                val instance = sessionImpl.instance
                val resolvedInfo = sessionImpl.resolveControllerInfoForCallback(controllerInfo)
                val future = sessionImpl.callback.onSetRating(instance, resolvedInfo, task as e0_2?)
                Assertions.checkNotNull(
                    future, "Callback.onSetRating must return non-null future"
                )
                return future
            }
        }
    }

    /**
     * Returns 1 only when the codec's MIME type equals the format's sample type or its alternative
     * and the codec supports the format both plainly and fully; a matching type that is not fully
     * supported scores 0.
     */
    override fun score(o: Any?): Int {
        val codecInfo = o as CodecInfo
        val format = target as p_2
        val sampleMimeType = format.n
        val mimeType = codecInfo.mimeType
        return if ((mimeType.equals(sampleMimeType) || mimeType.equals(CodecUtil.alternativeMimeType(format))) && codecInfo.supportsFormat(format, false) && codecInfo.supportsFormatFully(
                format
            )
        ) 1 else 0
    }

    /**
     * Hands the timestamped bytes to CaptionUtil together with the reader's output array.
     */
    override fun consume(timeUs: Long, data: ParsableByteArray) {
        val reader = target as SeiReader
        CaptionUtil.consume(
            timeUs, data, reader.outputs as Array<TrackOutput>
        )
    }

    /**
     * Appends the text of text, data and comment nodes and ignores every other node type and the
     * depth, so a full traversal concatenates that text in visit order.
     */
    override fun visit(node: Node, depth: Int) {
        val sb = target as StringBuilder
        if (node is TextNode) {
            sb.append((node as TextNode).text())
        } else if (node is DataNode) {
            sb.append((node as DataNode).text())
        } else if (node is CommentNode) {
            sb.append((node as CommentNode).text())
        }
    }

    override fun invoke(o: Any?) {
        when (this.kind) {
            // Kinds 15 to 18 each make one listener call; kind 16 reads the media metadata from
            // the target state's internal player at call time, not at construction.
            15 -> (o as b0_2).onCues(target as CueGroup?)
            16 -> (o as b0_2).onMediaMetadataChanged((target as PlayerState).internalPlayer.mediaMetadata)
            17 -> (o as b0_2).onMetadata(target as S_2?)
            18 -> (o as b0_2).onCues(target as List<Nothing>?)
            // Kind 20 adds to the existing totals, so invoking the same adapter twice counts the
            // counters twice.
            20 -> {
                val stats = o as MediaEvent
                val counters = target as DecoderCounters
                stats.totalDroppedBuffers = stats.totalDroppedBuffers + counters.droppedBufferCount
                stats.totalSkippedBuffers = stats.totalSkippedBuffers + counters.skippedOutputBufferCount
            }

            else -> {
                // nothing to report
            }
        }
    }

    /**
     * The flags are wrapped in a new a0_2 before being passed to onEvents along with the target
     * player.
     */
    override fun onIterationFinished(o: Any?, flags: n_2) {
        val listener = o as b0_2
        val player = target as v0_2
        listener.onEvents(player, a0_2(flags))
    }

    override fun applyTo(impl: ControllerImpl) {
        when (this.kind) {
            // Kind 5 applies the update only when connected, no updates are pending, its event
            // time is strictly newer and shouldReplace agrees; a current time of 1000 ms and an
            // update at 1000 ms leave the info unchanged.
            5 -> {
                if (impl.isConnected() && impl.pendingUpdates.isEmpty()) {
                    val current = impl.playerInfo.sessionPositionInfo
                    val currentTime = current.eventTimeMs
                    val update = target as SessionPositionInfo
                    if (currentTime < update.eventTimeMs) {
                        val replace = PositionInfoUtil.shouldReplace(update, current)
                        if (replace) {
                            impl.playerInfo = impl.playerInfo.copyWithSessionPositionInfo(update)
                        }
                    }
                }
            }

            6 -> {
                if (impl.isConnected()) {
                    val controller = impl.controller
                    // The listener must be called on the thread of the controller's application
                    // handler; checkState throws on any other thread.
                    Assertions.checkState(Looper.myLooper() == controller.applicationHandler.getLooper())
                    controller.listener.onError(controller, target as SessionError?)
                }
            }

            // Kind 7 notifies only when the activity differs; Objects.equals treats null against
            // null as equal, so that case sends nothing.
            7 -> {
                if (impl.isConnected()) {
                    val pendingIntent = impl.sessionActivity
                    val pendingIntent2 = target as PendingIntent?
                    if (!Objects.equals(pendingIntent, pendingIntent2)) {
                        impl.sessionActivity = pendingIntent2
                        val controller = impl.controller
                        Assertions.checkState(Looper.myLooper() == controller.applicationHandler.getLooper())
                        controller.listener.onSessionActivityChanged(controller, pendingIntent2)
                    }
                }
            }

            8 -> {
                if (impl.isConnected()) {
                    // Kind 8 resolves button preferences before the custom layout because the
                    // layout resolution takes the new preferences as input; the extras callback
                    // always fires, the other two only when their result changed.
                    val oldMediaButtonPreferences = impl.mediaButtonPreferences
                    val oldCustomLayout = impl.customLayout
                    val bundle = target as Bundle?
                    impl.sessionExtras = bundle
                    impl.mediaButtonPreferences = ControllerImpl.resolveMediaButtonPreferences(
                        impl.sessionMediaButtonPreferences, impl.sessionCustomLayout, impl.sessionCommands, impl.intersectedPlayerCommands, bundle
                    )
                    impl.customLayout = ControllerImpl.resolveCustomLayout(
                        impl.mediaButtonPreferences, impl.sessionCustomLayout, impl.sessionExtras, impl.sessionCommands, impl.intersectedPlayerCommands
                    )
                    val preferencesUnchanged = impl.mediaButtonPreferences.equals(oldMediaButtonPreferences)
                    val layoutUnchanged = impl.customLayout.equals(oldCustomLayout)
                    val controller = impl.controller
                    Assertions.checkState(Looper.myLooper() == controller.applicationHandler.getLooper())
                    val listener = controller.listener
                    listener.onExtrasChanged(controller, bundle)
                    if (!layoutUnchanged) {
                        listener.onCustomLayoutChanged(controller, impl.customLayout)
                    }
                    if (!preferencesUnchanged) {
                        listener.onMediaButtonPreferencesChanged(controller, impl.mediaButtonPreferences)
                    }
                }
            }

            else -> {
                // Any other kind handles the connection result; a second result arriving after
                // sessionInterface is set releases the controller instead.
                val state = target as ConnectionState
                val controller = impl.controller
                if (impl.sessionInterface != null) {
                    Logger.log(
                        "Cannot be notified about the connection result many times. Probably a bug or malicious app."
                    )
                    controller.release()
                    return
                } else {
                    // These fields must be copied first because both resolve calls below read
                    // them.
                    impl.sessionInterface = state.sessionInterface
                    impl.sessionActivity = state.sessionActivity
                    impl.sessionCommands = state.sessionCommands
                    impl.playerCommandsFromSession = state.playerCommandsFromSession
                    impl.playerCommandsFromPlayer = state.playerCommandsFromPlayer
                    impl.intersectedPlayerCommands = ControllerImpl.intersectCommands(
                        impl.playerCommandsFromSession, impl.playerCommandsFromPlayer
                    )
                    impl.sessionCustomLayout = state.customLayout
                    impl.sessionMediaButtonPreferences = state.mediaButtonPreferences
                    val extras = state.sessionExtras
                    impl.mediaButtonPreferences = ControllerImpl.resolveMediaButtonPreferences(
                        impl.sessionMediaButtonPreferences, impl.sessionCustomLayout, impl.sessionCommands, impl.intersectedPlayerCommands, extras
                    )
                    impl.customLayout = ControllerImpl.resolveCustomLayout(
                        impl.mediaButtonPreferences, impl.sessionCustomLayout, extras, impl.sessionCommands, impl.intersectedPlayerCommands
                    )
                    // Collects buttons whose command code is 0, keyed by their custom action.
                    val buttonsByAction = MapBuilder(4, 7)
                    var index = 0
                    while (true) {
                        val buttons = state.commandButtons
                        if (index < buttons.itemCount) {
                            val button = buttons.get(index) as CommandButton
                            val command = button.sessionCommand
                            if (command != null && command.commandCode == 0) {
                                buttonsByAction.put(command.customAction, button)
                            }
                            index++
                        } else {
                            buttonsByAction.build()
                            impl.playerInfo = state.playerInfo
                            val sessionToken = impl.token
                            val platformToken = state.platformToken
                            // Prefers the platform token from the state and falls back to the
                            // session token's; when both are null no platform controller is
                            // created.
                            val token = platformToken ?: (sessionToken.impl.getPlatformToken())
                            if (token != null) {
                                impl.platformController = MediaController(impl.context, token)
                            }
                            try {
                                // If linking to the binder's death fails, the controller is
                                // released and the method returns before connectedToken is set or
                                // notifyConnected runs.
                                state.sessionInterface.asBinder().linkToDeath(impl.deathRecipient, 0)
                            } catch (e: RemoteException) {
                                controller.release()
                                return
                            }
                            // Combines the uid and package name of the original token with the
                            // versions, interface, extras and resolved platform token from the
                            // state.
                            impl.connectedToken = SessionToken(
                                sessionToken.impl.getUid(),
                                state.libraryVersion,
                                state.interfaceVersion,
                                sessionToken.impl.getPackageName(),
                                state.sessionInterface,
                                state.tokenExtras,
                                token
                            )
                            impl.sessionExtras = extras
                            // Called last so listeners observe a fully populated controller.
                            controller.notifyConnected()
                            return
                        }
                    }
                }
            }
        }
    }

    // Replaces the registered list with a copy that lacks the first entry equal to the target.
    fun removeListener() {
        val removeListener = this.target
        // The lock covers the whole rebuild, and the registry gets a new list rather than a
        // mutated one, so a reader holding the old reference keeps an unchanged list.
        synchronized(ListenerRegistry.lock) {
            val listeners = ListenerRegistry.listeners as List<*>
            // Initial capacity comes from sizeOrDefault, with 10 as the fallback.
            val arrayList = ArrayList<Any?>(
                CollectionSizes.sizeOrDefault(
                    listeners, 10
                )
            )
            // Acts as a flag: once one match is dropped, later equal entries are kept, so [a, b,
            // a] with target a becomes [b, a].
            var removedPosition = 0
            listeners.forEach { listener: Any? ->
                var add = true
                if (removedPosition == 0 && listener == removeListener) {
                    removedPosition = 1
                    add = false
                }
                if (add) {
                    arrayList.add(listener)
                }
            }
            ListenerRegistry.listeners = arrayList
        }
    }
}
