/*
 * Parses a playback item's source with SentenceParser and returns its result unchanged.
 */
package com.belbelio.app.service

import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.tts.domain.util.SentenceParser

internal suspend fun parseItemSource(item: PlaybackItem) =
    SentenceParser.parse(item.source)
