/*
 * Runs suspend operations one at a time in the given scope, because each enqueued job first waits
 * for the job enqueued before it, so operations run in call order. The lock on the live-job set
 * also guards the tail. Flush awaits the latest job, and cancel cancels every live job.
 */
package com.belbelio.app.service

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PersistenceSequencer(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default,
) {
    private val jobs = mutableSetOf<Job>()
    private var tail: Job? = null

    fun enqueue(operation: suspend () -> Unit) {
        val next: Job
        synchronized(jobs) {
            val previous = tail
            next = scope.launch(dispatcher, start = CoroutineStart.LAZY) {
                // join returns once the predecessor completes, whether normally, by failure or by
                // cancellation.
                previous?.join()
                operation()
            }
            jobs += next
            tail = next
        }
        next.invokeOnCompletion {
            synchronized(jobs) { jobs -= next }
        }
        next.start()
    }

    suspend fun flush() {
        val current = synchronized(jobs) { tail }
        current?.join()
    }

    fun cancel() {
        synchronized(jobs) {
            jobs.forEach(Job::cancel)
            jobs.clear()
        }
        tail = null
    }
}
