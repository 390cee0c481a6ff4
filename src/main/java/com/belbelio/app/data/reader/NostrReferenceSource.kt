package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrReference

interface NostrReferenceSource {
    /**
     * Resolves a reference to the note or article it names; a failure is thrown.
     */
    suspend fun fetchReference(reference: NostrReference): NostrFeedEntry
}
