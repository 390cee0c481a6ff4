/*
 * Holds an address's kind, author key, identifier and relay hints.
 */
package com.belbelio.app.domain.reader

data class NostrAddress(val kind: Int, val authorPubkey: String, val identifier: String, val relayHints: List<String>)
