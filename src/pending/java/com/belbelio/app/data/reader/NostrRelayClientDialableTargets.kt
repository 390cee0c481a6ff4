/*
 * Removes duplicate relay candidates, keeps known or dialable ones, and returns at most eight.
 */
package com.belbelio.app.data.reader

    private fun NostrRelayClient.dialableTargets(candidates: List<String>): List<String> = candidates
        .distinct()
        .filter { it in relays || isDialable(it) }
        .take(8)
