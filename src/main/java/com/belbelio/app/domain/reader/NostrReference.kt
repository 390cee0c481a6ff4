/*
 * Pairs a token and its type with optional pubkey, address, event id, kind and relay hints.
 */
package com.belbelio.app.domain.reader

data class NostrReference(
    val token: String,
    val type: NostrReferenceType,
    val pubkey: String? = null,
    val address: NostrAddress? = null,
    val eventId: String? = null,
    val kind: Int? = null,
    val relayHints: List<String> = emptyList()
)
