/*
 * Cancelling sets a volatile flag and completes done with false unless it already holds a result.
 */
package com.belbelio.app.service

import kotlinx.coroutines.CompletableDeferred

internal class RenderAttempt {
    val done = CompletableDeferred<Boolean>()

    @Volatile
    var cancelled = false
        private set

    fun cancel() {
        cancelled = true
        done.complete(false)
    }
}
