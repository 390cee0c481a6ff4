/*
 * Wraps NostrRelayUrl.isDialable as a String-to-Boolean function object.
 */
package com.belbelio.app.data.reader

private class NostrRelayClientDialableFunction(private val receiver: NostrRelayUrl) : Function1<String, Boolean> {
    override fun invoke(p0: String): Boolean = receiver.isDialable(p0)
}
