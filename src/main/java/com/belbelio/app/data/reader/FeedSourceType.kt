/*
 * Serializable marker for whether a feed comes from RSS or Nostr.
 */
package com.belbelio.app.data.reader

import kotlinx.serialization.Serializable

@Serializable
enum class FeedSourceType { RSS, NOSTR }
