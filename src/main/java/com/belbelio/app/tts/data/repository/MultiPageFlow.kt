package com.belbelio.app.tts.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits `true` while the upstream page count is greater than one.
 */
class MultiPageFlow(private val upstream: Flow<Int>) : Flow<Boolean> {

    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Int> {

        override suspend fun emit(value: Int) {
            // A count of zero, one or less gives false. Every upstream value is re-emitted, so
            // repeats are not filtered.
            downstream.emit(value > 1)
        }
    }
}
