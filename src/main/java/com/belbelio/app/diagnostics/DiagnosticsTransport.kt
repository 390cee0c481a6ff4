/*
 * Network side of diagnostics: uploads ciphertext with its SHA-256 under a gift-wrapped
 * authorization event, publishes events to relays and fetches inbox events for a pubkey.
 */
package com.belbelio.app.diagnostics

import com.belbelio.app.domain.reader.NostrEvent

internal interface DiagnosticsTransport {
    val uploadServer: String

    suspend fun upload(
        ciphertext: ByteArray,
        sha256: String,
        authorization: NostrGiftWrap.Event,
    ): UploadReceipt

    suspend fun publish(relay: String, event: NostrGiftWrap.Event): Boolean

    suspend fun fetchInboxCandidates(pubkey: String): List<NostrEvent>
}
