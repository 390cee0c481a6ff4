/*
 * Chooses between reusing and recopying a cached PDF temp file. Reuse needs a matching key and an
 * existing file; a stale file is deleted only when its non-null key differs.
 */
package com.belbelio.app.tts.data.pdf

object PdfTempFileReusePolicy {
    sealed interface Decision {
        object Reuse : Decision

        data class Recopy(val deleteStaleFile: Boolean) : Decision
    }

    fun decide(cachedKey: String?, cachedFileExists: Boolean, requestedKey: String): Decision {
        return when {
            cachedKey == requestedKey && cachedFileExists -> Decision.Reuse
            cachedKey == requestedKey -> Decision.Recopy(deleteStaleFile = false)
            else -> Decision.Recopy(deleteStaleFile = cachedKey != null && cachedFileExists)
        }
    }
}
