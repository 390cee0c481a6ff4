package com.belbelio.app.tts.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a flow of page lists to a flow of their sizes.
class DocumentRepositoryFlowMap(
    private val source: Flow<List<String>>
) : Flow<Int> {

    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect starts a new collection of the source.
        source.collect(DocumentRepositoryFlowMapCollector(collector))
    }
}
