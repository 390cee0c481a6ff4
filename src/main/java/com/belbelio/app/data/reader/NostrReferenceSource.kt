package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrReference

interface NostrReferenceSource {
    /**
     * Resolves a reference to a string; failure arrives inside the returned Result.
     */
    suspend fun fetchReference(reference: NostrReference): Result<String>
}
