/*
 * Fetches profiles for one article by wrapping it in a single-item list.
 */
package com.belbelio.app.data.reader

import com.belbelio.app.domain.reader.NostrArticle

    internal suspend fun NostrRelayClient.fetchEvent(article: NostrArticle) =
        profilesFor(listOf(article))
