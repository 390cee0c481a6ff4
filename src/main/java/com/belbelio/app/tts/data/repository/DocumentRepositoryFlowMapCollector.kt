package com.belbelio.app.tts.data.repository

import kotlinx.coroutines.flow.FlowCollector

// Forwards the size of each received page list downstream.
class DocumentRepositoryFlowMapCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<List<String>> {

    override suspend fun emit(value: List<String>) {
        // Only the count goes downstream, so a list of 3 pages emits 3.
        downstream.emit(value.size)
    }
}
