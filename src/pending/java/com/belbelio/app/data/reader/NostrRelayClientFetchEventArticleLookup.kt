/*
 * Resolves relays for an optional author key; a null key gives an empty list without calling
 * relaysFor.
 */
package com.belbelio.app.data.reader

    private suspend fun NostrRelayClient.lookupRelays(pubkey: String?, hints: List<String>): List<String> {
        return if (pubkey == null) {
            emptyList()
        } else {
            this.relaysFor(pubkey, hints)
        }
    }
