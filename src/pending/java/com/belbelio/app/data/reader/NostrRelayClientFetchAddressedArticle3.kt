/*
 * Adapts NostrCodec.article into a Function1 object that maps each Nostr event to its decoded
 * article.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrArticle
import com.belbelio.app.domain.reader.NostrCodec
import com.belbelio.app.domain.reader.NostrEvent

private class NostrRelayClientFetchAddressedArticle3(private val receiver: NostrCodec) : Function1<NostrEvent, NostrArticle> {
    override fun invoke(p0: NostrEvent): NostrArticle = receiver.article(p0)
}
