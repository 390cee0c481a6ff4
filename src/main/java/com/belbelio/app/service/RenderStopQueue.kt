package com.belbelio.app.service

import java.util.concurrent.Executors

/** Runs stop actions on a single daemon worker, at most one at a time. */
internal class RenderStopQueue {
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "voca-render-stop").apply { isDaemon = true }
    }
    private var busy = false
    private var closed = false

    /** A stop is dropped while an earlier one is still running or after close. */
    @Synchronized
    fun stop(action: () -> Unit) {
        if (closed || busy) return
        busy = true
        executor.execute {
            try {
                runCatching(action)
            } finally {
                synchronized(this) { busy = false }
            }
        }
    }

    /** Final cleanup is enqueued behind at most one already accepted stop; later
     *  stops and closes are ignored. */
    @Synchronized
    fun close(shutdown: () -> Unit) {
        if (closed) return
        closed = true
        executor.execute { runCatching(shutdown) }
        executor.shutdown()
    }
}
