/*
 * Keeps the playback queue as database rows through dao, while the text payload of each TTS item
 * is kept in contentStore under the item's id. Writes store the payload first and the rows second.
 * replace and insert open a payload write, write its parts, then commit it with a ContentRevision
 * before the rows are stored. Reads turn rows back into items through toModel, which reads
 * payloads only when hydrate is true. The revision and payloadLoaded flag that toModel computes
 * decide whether a TTS item counts as loaded.
 */
package com.belbelio.app.playback

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomPlaybackQueueRepository(
    private val dao: PlaybackQueueDao,
    private val contentStore: QueueContentStore
) : PlaybackQueueRepository {

    override suspend fun replace(
        queue: List<PlaybackItem>,
        active: PlaybackQueueState?
    ) {
        // Read before anything is written. It decides which items need a write, and on failure it
        // marks which written payloads belonged to items that had no row yet.
        val previousIds = dao.items().map { it.id }.toSet()
        // An item is pending when queuePayloadNeedsWrite says so, or when the store rejects the
        // item's current revision.
        val pendingWrites = queue.filter { item ->
            queuePayloadNeedsWrite(item, previousIds, contentStore.hasTtsPayload(item.id)) ||
                !contentStore.payloadRevisionAccepts(
                    item.id,
                    ContentRevision.forItem(item)
                )
        }
        // Only loaded TTS items are written, so an unloaded item keeps its stored payload. Source
        // and sentences are rewritten only for pending items. Speech runs and the raw and reader
        // projections are rewritten for every loaded TTS item, and each write ends with a commit
        // of the item's revision.
        queue.filter { it.kind == PlaybackKind.TTS && it.payloadLoaded }.forEach { item ->
            contentStore.beginTtsPayloadWrite(item.id)
            if (item in pendingWrites) {
                contentStore.writeSource(item.id, item.source)
                contentStore.writeSentences(item.id, item.sentences)
            }
            // A blank rawSource clears the raw projection, so no older raw text stays with the
            // item. Raw speech runs are written only when raw text exists.
            if (item.rawSource.isNotBlank()) {
                contentStore.writeRawSource(item.id, item.rawSource)
            } else {
                contentStore.clearRawProjection(item.id)
            }
            contentStore.writeSpeechRuns(item.id, item.source, item.speechRuns)
            if (item.rawSource.isNotBlank()) {
                contentStore.writeRawSpeechRuns(item.id, item.rawSource, item.rawSpeechRuns)
            }
            if (item.readerSource.isNotBlank()) {
                contentStore.writeReaderSource(item.id, item.readerKind, item.readerSource)
            } else {
                contentStore.clearReaderSource(item.id)
            }
            contentStore.commitTtsPayload(item.id, ContentRevision.forItem(item))
        }
        try {
            // Only the active item takes its progress from active, falling back to its own values
            // when active gives null. Example: item "a" at sentence 2 with an active sentenceIndex
            // of 5 is stored at 5, while every other item keeps its own index.
            val currentId = active?.currentItem?.id
            // The list index becomes each row's queuePosition, so the queue order is kept in the
            // rows.
            dao.replace(
                queue.mapIndexed { index, item ->
                    toEntity(
                        item = item,
                        order = index,
                        sentence = if (item.id == currentId) active?.sentenceIndex
                            ?: item.sentenceIndex else item.sentenceIndex,
                        position = if (item.id == currentId) active?.positionMs
                            ?: item.positionMs else item.positionMs
                    )
                }
            )
        } catch (throwable: Throwable) {
            // Drop payloads written for items that were not stored before.
            pendingWrites
                .filter { it.id !in previousIds }
                .forEach { contentStore.delete(it.id) }
            // The error is rethrown, so prune below is skipped and payloads of items that were
            // stored before are kept.
            throw throwable
        }
        // Runs only after the rows have been written.
        contentStore.prune(queue.map { it.id }.toSet())
    }

    override suspend fun load(): List<PlaybackItem> {
        return dao.items().map { entity -> entity.toModel(hydrate = true) }
    }

    /**
     * Returns null for a missing row and also for a TTS item whose payload does not count as
     * loaded. A TTS item that is returned therefore always has payloadLoaded true.
     */
    override suspend fun loadItem(itemId: String): PlaybackItem? {
        val entity = dao.item(itemId) ?: return null
        val item = entity.toModel(hydrate = true)
        return item.takeIf {
            it.kind != PlaybackKind.TTS || it.payloadLoaded
        }
    }

    /**
     * With hydrate false, TTS items come back with a blank source and no sentences, so their
     * payloadLoaded is false.
     */
    override suspend fun loadMetadata(): List<PlaybackItem> {
        return dao.items().map { entity -> entity.toModel(hydrate = false) }
    }

    override fun observe(): Flow<List<PlaybackItem>> {
        return dao.observe().map { rows -> rows.map { row -> row.toModel(hydrate = false) } }
    }

    override suspend fun updateProgress(
        itemId: String,
        sentenceIndex: Int,
        positionMs: Long
    ): Boolean {
        // A blank id fails without touching dao, and negative values are clamped to 0. The result
        // is true only when at least one row was updated.
        if (itemId.isBlank()) return false
        return dao.updateProgress(
            itemId = itemId,
            sentenceIndex = sentenceIndex.coerceAtLeast(0),
            positionMs = positionMs.coerceAtLeast(0)
        ) > 0
    }

    override suspend fun remove(itemId: String) {
        // The payload goes with the row, as replace prunes payloads of ids no longer queued.
        if (dao.remove(itemId)) contentStore.delete(itemId)
    }

    override suspend fun reorder(fromIndex: Int, toIndex: Int) {
        dao.reorder(fromIndex, toIndex)
    }

    override suspend fun insert(item: PlaybackItem, position: Int) {
        // Unlike replace, insert writes every part of the payload. An unloaded TTS item fails
        // require before anything is written.
        if (item.kind == PlaybackKind.TTS) {
            require(item.payloadLoaded) { "Cannot insert an unloaded TTS payload." }
            contentStore.beginTtsPayloadWrite(item.id)
            contentStore.writeSource(item.id, item.source)
            contentStore.writeSentences(item.id, item.sentences)
            contentStore.writeSpeechRuns(item.id, item.source, item.speechRuns)
            if (item.rawSource.isNotBlank()) {
                contentStore.writeRawSource(item.id, item.rawSource)
                contentStore.writeRawSpeechRuns(item.id, item.rawSource, item.rawSpeechRuns)
            } else {
                contentStore.clearRawProjection(item.id)
            }
            if (item.readerSource.isNotBlank()) {
                contentStore.writeReaderSource(item.id, item.readerKind, item.readerSource)
            } else {
                contentStore.clearReaderSource(item.id)
            }
            contentStore.commitTtsPayload(item.id, ContentRevision.forItem(item))
        }
        // queuePosition is left at 0 here. The slot is passed separately as position.
        dao.insert(toEntity(item, order = 0, sentence = item.sentenceIndex, position = item.positionMs), position)
    }

    /**
     * For TTS rows, sourceRef and sentencesRef both hold the item id, which is the key into
     * contentStore. Audio rows keep the source inline with an empty sentencesRef. Negative
     * progress is stored as 0.
     */
    private fun toEntity(
        item: PlaybackItem,
        order: Int,
        sentence: Int,
        position: Long
    ): QueueItemEntity {
        val tts = item.kind == PlaybackKind.TTS
        return QueueItemEntity(
            id = item.id,
            title = item.title,
            kind = item.kind,
            sourceRef = if (tts) item.id else item.source,
            sentencesRef = if (tts) item.id else "",
            sentenceCount = item.playableSentenceCount,
            sentenceIndex = sentence.coerceAtLeast(0),
            positionMs = position.coerceAtLeast(0),
            queuePosition = order
        )
    }

    /**
     * persistedSentenceCount takes the larger of the stored count and the number of sentences
     * read, so loads that skip payloads still report the stored count.
     */
    internal fun QueueItemEntity.toModel(hydrate: Boolean): PlaybackItem {
        val tts = kind == PlaybackKind.TTS
        val source = if (tts && hydrate) contentStore.readSource(sourceRef) else if (tts) "" else sourceRef
        val sentences = if (tts && hydrate) contentStore.readSentences(sentencesRef) else emptyList()
        val speechRuns = if (tts && hydrate) contentStore.readSpeechRuns(id, source) else emptyList()
        val contentRevision = if (tts && hydrate) contentStore.readRawProvenanceRevision(id) else ""
        val itemRevision = if (tts) {
            ContentRevision.forTts(id, source, sentences, speechRuns, contentRevision)
        } else {
            ContentRevision.forAudio(id, source)
        }
        // A TTS item counts as loaded only with non-blank source, at least one non-blank sentence,
        // a stored payload, and a revision the store accepts.
        val payloadLoaded = !tts || (
            source.isNotBlank() &&
                sentences.any(String::isNotBlank) &&
                contentStore.hasTtsPayload(id) &&
                contentStore.payloadRevisionAccepts(id, itemRevision)
            )
        // Read only when hydrating. When nothing is stored, readerSource and readerKind are empty
        // strings.
        val storedReaderSource = if (tts && hydrate) contentStore.readReaderSource(id) else null
        return PlaybackItem(
            id = id,
            title = title,
            kind = kind,
            source = source,
            sentences = sentences,
            persistedSentenceCount = sentenceCount.coerceAtLeast(sentences.size),
            payloadLoaded = payloadLoaded,
            sentenceIndex = sentenceIndex.coerceAtLeast(0),
            positionMs = positionMs.coerceAtLeast(0),
            contentRevision = itemRevision,
            speechRuns = speechRuns,
            rawProvenanceRevision = contentRevision,
            readerSource = storedReaderSource?.source ?: "",
            readerKind = storedReaderSource?.kind ?: ""
        )
    }
}
