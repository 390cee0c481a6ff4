/*
 * Rebuilds a playback item's text projection under a new footnote handling, starting from its raw
 * source. The result is compared with the current source and sentences. Only a changed projection,
 * and only while the item is still current, is written to the content store between the begin and
 * commit calls and then applied on the main thread.
 */
package com.belbelio.app.service

import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.playback.PlaybackItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.LoggerProvider

internal suspend fun VocaPlaybackService.syncFootnoteProjection(
    item: PlaybackItem,
    handling: FootnoteHandling,
) {
    // The raw text falls back from the item to the store, where a read failure counts as blank,
    // and then to the displayed source.
    val rawSource = item.rawSource
        .ifBlank { runCatching { contentStore.readRawSource(item.id) }.getOrDefault("") }
        .ifBlank { item.source }
    val rawRuns = when {
        item.rawSource.isNotBlank() -> item.rawSpeechRuns
        rawSource == item.source -> item.speechRuns
        else -> runCatching { contentStore.readRawSpeechRuns(item.id, rawSource) }.getOrDefault(emptyList())
    }
    val prepared = prepareTtsItem(
        rawText = rawSource,
        requestedTitle = item.title,
        itemId = item.id,
        requestedSentence = 0,
        footnoteHandling = handling,
        speechRuns = rawRuns,
        readerSource = item.readerSource,
        readerKind = item.readerKind,
    ) ?: return
    val resolvedPrepared = prepared.copy(
        item = prepared.item.let { next ->
            if (rawRuns.isEmpty()) next.withSpeechRunsRemappedFrom(item) else next
        },
    )
    // An unchanged projection is neither written nor applied.
    if (
        resolvedPrepared.item.source == item.source &&
        resolvedPrepared.item.sentences == item.sentences
    ) {
        return
    }
    val stillCurrent =
        withContext(Dispatchers.Main.immediate) { isStillCurrent(item) }
    if (!stillCurrent) return
    // A failed write is logged and the function returns, so the projection is applied only once
    // commitTtsPayload has returned.
    runCatching {
        contentStore.beginTtsPayloadWrite(item.id)
        contentStore.writeSource(item.id, resolvedPrepared.item.source)
        contentStore.writeSentences(item.id, resolvedPrepared.item.sentences)
        contentStore.writeSpeechRuns(item.id, resolvedPrepared.item.source, resolvedPrepared.item.speechRuns)
        if (resolvedPrepared.item.rawSource.isNotBlank()) {
            contentStore.writeRawSource(item.id, resolvedPrepared.item.rawSource)
            contentStore.writeRawSpeechRuns(item.id, resolvedPrepared.item.rawSource, resolvedPrepared.item.rawSpeechRuns)
        }
        contentStore.commitTtsPayload(item.id, resolvedPrepared.item.contentRevision)
    }.onFailure {
        LoggerProvider.log()
    }.getOrElse {
        return
    }
    withContext(Dispatchers.Main.immediate) {
        applyPreparedProjection(resolvedPrepared, item)
    }
}
