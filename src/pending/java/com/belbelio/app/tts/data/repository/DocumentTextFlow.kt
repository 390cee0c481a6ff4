package com.belbelio.app.tts.data.repository

import com.belbelio.app.tts.domain.model.DocumentContent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the text of the current document, or an empty string when there is no document
 * or it has no text.
 */
class DocumentTextFlow(private val upstream: Flow<DocumentContent?>) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(Collector(collector))
    }

    private class Collector(private val downstream: FlowCollector<String>) : FlowCollector<DocumentContent?> {

        override suspend fun emit(value: DocumentContent?) {
            // A null document and a document with null text both become "", so collectors cannot
            // tell the two apart.
            downstream.emit(value?.text ?: "")
        }
    }
}
