package com.belbelio.app.playback

internal object ReaderSourceProvider {
    /**
     * Volatile so a reader installed on one thread is seen by reads on any other.
     */
    @Volatile
    private var reader: ((String) -> StoredReaderSource?)? = null

    fun install(read: (String) -> StoredReaderSource?) { reader = read }

    // Any failure of the installed reader is reported as no source.
    fun read(itemId: String): StoredReaderSource? = runCatching { reader?.invoke(itemId) }.getOrNull()

    fun clearForTest() { reader = null }
}
