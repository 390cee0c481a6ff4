/*
 * Holds a feed's title together with its list of entries.
 */
package com.belbelio.app.domain.reader

data class ParsedFeed(val title: String, val entries: List<FeedEntry>)
