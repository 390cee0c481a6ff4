package com.belbelio.app.diagnostics

internal interface DiagnosticsTransport {
    val uploadServer: String

    /**
     * The digest of the ciphertext gives sha256 as 64 lowercase hex characters.
     */
    suspend fun upload(
        ciphertext: ByteArray,
        sha256: String,
        authorization: NostrGiftWrap.Event,
    ): Outcome<String>

    suspend fun publish(relay: String, event: NostrGiftWrap.Event): Outcome<Unit>

    suspend fun fetchInboxCandidates(pubkey: String): Outcome<List<ByteArray>>
}
