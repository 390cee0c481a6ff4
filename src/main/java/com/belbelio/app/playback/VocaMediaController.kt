package com.belbelio.app.playback

/**
 * How often the media controller needs refreshing: every 500 ms while audio is playing, every
 * second while a sleep timer runs, and otherwise never ([Long.MAX_VALUE]).
 */
fun controllerRefreshIntervalMs(queue: PlaybackQueueState): Long =
    when {
        // Audio is checked first, so audio that is playing while a sleep timer runs still
        // refreshes every 500 ms.
        queue.playWhenReady && queue.currentItem?.kind == PlaybackKind.AUDIO -> 500L
        queue.sleepTimer.isRunning -> 1_000L
        else -> Long.MAX_VALUE
    }
