// Minimal shell of the playback service, only so that VocaMediaController can connect (issue 6).
// The full VocaPlaybackService, which acts on these commands, is issue 7 and replaces this file.
package com.belbelio.app.service

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

@SuppressLint("UnsafeOptInUsageError")
class VocaPlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        session = MediaSession.Builder(this, ExoPlayer.Builder(this).build())
            .setCallback(object : MediaSession.Callback {
                override fun onConnect(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                ): MediaSession.ConnectionResult {
                    val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    COMMANDS.forEach { commands.add(SessionCommand("com.belbelio.app.command.$it", Bundle.EMPTY)) }
                    return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands.build())
                        .build()
                }

                override fun onCustomCommand(
                    session: MediaSession,
                    controller: MediaSession.ControllerInfo,
                    customCommand: SessionCommand,
                    args: Bundle,
                ): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            })
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    private companion object {
        val COMMANDS = listOf(
            "PLAY_TTS", "ENQUEUE_TTS", "UPDATE_EDITABLE_SOURCE", "REPROJECT_TEXT", "REORDER", "REMOVE", "SELECT",
            "AUTO_REMOVE_COMPLETED", "AUTO_ADVANCE", "DEFAULT_VOICE", "ITEM_VOICE", "PREVIEW_VOICE", "SPEED",
            "PLAY_AUDIO", "SEEK_SENTENCE", "PREVIOUS", "NEXT", "PLAY", "PAUSE", "STOP", "TOGGLE",
            "SLEEP_TIMER_SET", "SLEEP_TIMER_EXTEND", "SLEEP_TIMER_CANCEL",
        )
    }
}
