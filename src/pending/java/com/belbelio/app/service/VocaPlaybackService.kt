package com.belbelio.app.service

import androidx.media3.common.Player
import com.belbelio.app.domain.importing.FootnoteHandling
import com.belbelio.app.domain.importing.MarkdownDocument
import com.belbelio.app.domain.importing.PlainTextNormalizer
import com.belbelio.app.domain.importing.RoleAwareText
import com.belbelio.app.domain.importing.SpeechRun
import com.belbelio.app.domain.importing.markdownPlaybackDocument
import com.belbelio.app.domain.importing.projectFootnotesRoleAware
import com.belbelio.app.domain.importing.projectPdfPlaybackText
import com.belbelio.app.domain.importing.remapUnchangedSpeechRuns
import com.belbelio.app.domain.importing.sentenceSpeechRuns
import com.belbelio.app.domain.importing.validatedSpeechRuns
import com.belbelio.app.playback.ContentRevision
import com.belbelio.app.playback.PlaybackCommand
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.playback.PlaybackKind
import com.belbelio.app.playback.PlaybackQueueState
import com.belbelio.app.playback.requiresPayloadHydration
import com.belbelio.app.tts.domain.model.TextRange
import com.belbelio.app.tts.domain.util.SentenceParser
import java.util.UUID

internal fun List<PlaybackItem>.withHydratedPayload(hydrated: PlaybackItem): List<PlaybackItem> =
    map { item -> if (item.id == hydrated.id) hydrated else item }

internal fun PlaybackItem.withSpeechRunsRemappedFrom(previous: PlaybackItem): PlaybackItem {
    // If either side is not TTS, the receiver is returned unchanged.
    if (kind != PlaybackKind.TTS || previous.kind != PlaybackKind.TTS) return this
    val remappedRuns = remapUnchangedSpeechRuns(previous.source, source, previous.speechRuns)
    // Runs feed the content revision, so the revision is rebuilt from the remapped runs.
    return copy(
        speechRuns = remappedRuns,
        contentRevision = ContentRevision.forTts(
            id = id,
            source = source,
            sentences = sentences,
            speechRuns = remappedRuns,
            rawProvenanceRevision = rawProvenanceRevision,
        ),
    )
}

internal suspend fun hydrateStartupQueue(
    metadata: List<PlaybackItem>,
    preferredIndex: Int,
    loadItem: suspend (String) -> PlaybackItem?,
): DurableQueueLoad {
    if (metadata.isEmpty()) return DurableQueueLoad(emptyList(), null)
    // metadata is non-empty here, so the range is valid. For example, -1 becomes 0.
    val preferred = preferredIndex.coerceIn(metadata.indices)
    // The visit order is the preferred index, then forward to the end, then backward to 0. For
    // example, size 5 and preferred 2 give 2, 3, 4, 1, 0. The linked set keeps that order and
    // drops the repeated preferred index.
    val order = linkedSetOf(preferred).also {
        it.addAll(preferred + 1..metadata.lastIndex)
        it.addAll(preferred - 1 downTo 0)
    }
    order.forEach { index ->
        val item = metadata[index].takeIf { !it.requiresPayloadHydration } ?: loadItem(metadata[index].id)
        // A loaded item that still needs hydration, or a failed load, moves on to the next index.
        if (item != null && !item.requiresPayloadHydration) {
            // Only the matching item gains its payload, and its id becomes the start item.
            return DurableQueueLoad(metadata.withHydratedPayload(item), item.id)
        }
    }
    // No index could be hydrated, so the queue stays metadata-only with no start item.
    return DurableQueueLoad(metadata, null)
}

/**
 * Plays the boundary cue only when an auto-advancing completion moves playback
 * to a different item.
 */
internal fun shouldDingBeforeQueueCompletion(
    previous: PlaybackQueueState,
    next: PlaybackQueueState,
    command: PlaybackCommand,
): Boolean =
    (command == PlaybackCommand.Completed || command is PlaybackCommand.SentenceCompleted) &&
        previous.playWhenReady &&
        previous.autoAdvance &&
        next.playWhenReady &&
        previous.currentItem?.id != null &&
        next.currentItem?.id != previous.currentItem?.id

internal fun shouldReparseSentenceRanges(cachedRevision: String, itemRevision: String): Boolean =
    cachedRevision != itemRevision

/** Schedule only when the latest payload still lacks an in-flight parser for it. */
internal fun shouldScheduleSentenceRangeParse(
    cachedRevision: String,
    pendingRevision: String,
    itemRevision: String,
): Boolean =
    cachedRevision != itemRevision && pendingRevision != itemRevision

internal fun audioProgressTrackingRequired(state: PlaybackQueueState): Boolean =
    state.playWhenReady && state.currentItem?.kind == PlaybackKind.AUDIO

internal fun playbackTimelineChanged(previous: PlaybackQueueState, next: PlaybackQueueState): Boolean =
    previous.itemIndex != next.itemIndex ||
        previous.queue.size != next.queue.size ||
        previous.queue.indices.any { index ->
            val old = previous.queue[index]
            // Sizes are equal at this point, so indexing next by previous's indices stays in
            // bounds.
            val new = next.queue[index]
            old.id != new.id ||
                old.title != new.title ||
                old.kind != new.kind ||
                old.contentRevision != new.contentRevision
        }

/** Like [playbackTimelineChanged] for the items alone, but a voice override change also counts. */
internal fun queueStructureChanged(previous: List<PlaybackItem>, next: List<PlaybackItem>): Boolean =
    previous.size != next.size ||
        previous.indices.any { index ->
            val old = previous[index]
            // Sizes are equal at this point, so this index is in bounds.
            val new = next[index]
            old.id != new.id ||
                old.title != new.title ||
                old.kind != new.kind ||
                old.contentRevision != new.contentRevision ||
                old.voiceOverride != new.voiceOverride
        }

/**
 * Completed and SentenceCompleted, the commands that can trigger the cue in
 * shouldDingBeforeQueueCompletion, fall through to false.
 */
internal fun cancelsQueueBoundaryCue(command: PlaybackCommand): Boolean =
    when (command) {
        PlaybackCommand.Play,
        PlaybackCommand.Pause,
        PlaybackCommand.Stop,
        PlaybackCommand.Next,
        PlaybackCommand.Previous,
        is PlaybackCommand.Seek,
        is PlaybackCommand.SentenceStarted,
        is PlaybackCommand.Select,
        is PlaybackCommand.ReplaceQueue,
        is PlaybackCommand.InsertAtTop,
        is PlaybackCommand.Remove,
        is PlaybackCommand.ReplaceItemContent,
        -> true
        else -> false
    }

/**
 * Both older and newer sequences are rejected, and only an exact match passes.
 */
internal fun isLatestPreparedReplace(sequence: Long, latestReplaceSequence: Long): Boolean =
    sequence == latestReplaceSequence

/** Prepared enqueues older than the latest replace are dropped. */
internal fun shouldApplyPreparedEnqueue(
    sequence: Long,
    latestReplaceSequence: Long,
): Boolean = sequence >= latestReplaceSequence

internal fun audioPlayerNeedsTtsHandoverStop(
    playbackState: Int,
    playWhenReady: Boolean,
): Boolean = playbackState != Player.STATE_IDLE || playWhenReady

/**
 * Loaded media items also require a stop, even when the player is idle and paused.
 */
internal fun renderedPlayerNeedsLiveHandoverStop(
    playbackState: Int,
    playWhenReady: Boolean,
    mediaItemCount: Int,
): Boolean = playbackState != Player.STATE_IDLE || playWhenReady || mediaItemCount > 0

internal fun shouldKeepAudioBoundaryForeground(
    state: PlaybackQueueState,
    awaitingBoundary: Boolean,
): Boolean = state.currentItem?.kind == PlaybackKind.AUDIO &&
    state.playWhenReady &&
    awaitingBoundary

/**
 * This applies only when the player paused on the state's own index while the state still wants to
 * play.
 */
internal fun shouldHonorDeferredAudioPause(
    state: PlaybackQueueState,
    playerIndex: Int,
    playerPlayWhenReady: Boolean,
    awaitingBoundary: Boolean,
): Boolean = state.currentItem?.kind == PlaybackKind.AUDIO &&
    state.playWhenReady &&
    !playerPlayWhenReady &&
    !awaitingBoundary &&
    playerIndex == state.itemIndex

/**
 * TTS items never let ExoPlayer start on its own.
 */
internal fun exoPlayerPlayWhenReady(kind: PlaybackKind, requested: Boolean): Boolean =
    kind == PlaybackKind.AUDIO && requested

/** Late observations are current only for the latest queue revision and generation. */
internal fun shouldApplyHydratedPayload(
    requestGeneration: Long,
    currentGeneration: Long,
    stateRevisionAtRequest: Long,
    currentStateRevision: Long,
): Boolean = requestGeneration == currentGeneration &&
    stateRevisionAtRequest == currentStateRevision

/** Clamps the requested sentence into the item's sentence range. */
internal fun explicitInitialSentence(requested: Int, sentenceCount: Int): Int =
    requested.coerceIn(0, (sentenceCount - 1).coerceAtLeast(0))

/** Falls back to a legacy key from id, source length and sentence count when no revision is stored. */
private fun PlaybackItem.rangeCacheRevision(): String =
    contentRevision.ifBlank { "legacy:$id:${source.length}:${sentences.size}" }

/**
 * For example, now 1000, callback 900 and lead 50 give 150. A clock that reads before the callback
 * clamps to 0.
 */
internal fun liveHighlightElapsedMs(
    nowMs: Long,
    audioStartCallbackMs: Long,
    uiLeadMs: Long,
): Long = (nowMs - audioStartCallbackMs + uiLeadMs).coerceAtLeast(0L)

/** Rewinds [rewindMs] before the last rendered word that starts at or before [spokenOffset]. */
internal fun renderedResumePositionMs(
    timeline: List<EstimatedWord>,
    spokenOffset: Int,
    rewindMs: Long = 1_000L,
): Long = timeline
    .lastOrNull { it.range.first <= spokenOffset }
    ?.let { (it.startMs - rewindMs).coerceAtLeast(0L) }
    ?: 0L

/** Start at the actual first rendered word, not the beginning of its chunk. */
internal fun renderedStartPositionMs(
    timeline: List<EstimatedWord>,
    onsetGuardMs: Long = 60L,
): Long = timeline
    .firstOrNull()
    ?.let { (it.startMs - onsetGuardMs).coerceAtLeast(0L) }
    ?: 0L

/**
 * Prefers the audible cursor while it is on the current item and at, or one
 * sentence behind, the state index.
 */
internal fun displayedSentenceIndex(
    stateIndex: Int,
    playWhenReady: Boolean,
    currentItemId: String?,
    audibleCursor: Pair<String, Int>?,
): Int {
    // The audible cursor wins only while playing, on the same item, and at the state index or one
    // behind it. For example, state 5 with cursor 4 shows 4, while cursor 3 or a paused player
    // shows 5.
    val audible = audibleCursor?.takeIf {
        playWhenReady && it.first == currentItemId &&
            (it.second == stateIndex || it.second == stateIndex - 1)
    }
    return audible?.second ?: stateIndex
}

/** Maps a displayed word range to the start of the spoken word at the same position. */
internal fun spokenOffsetForDisplayedRange(
    displayedRange: IntRange?,
    spokenWords: List<IntRange?>,
    displayedWords: List<IntRange?>,
): Int {
    if (displayedRange == null) return 0
    // This takes the first displayed word that overlaps the range on inclusive bounds. For
    // example, 3..5 overlaps 5..8.
    val index = displayedWords.indexOfFirst { candidate ->
        candidate != null && candidate.first <= displayedRange.last && displayedRange.first <= candidate.last
    }
    // No overlapping displayed word gives index -1, and a null spoken word also yields null, so
    // both fall back to offset 0.
    return spokenWords.getOrNull(index)?.first ?: 0
}

internal fun validQueueTransitionIndex(index: Int, queueSize: Int): Boolean =
    index in 0 until queueSize

/**
 * Empty ranges fail because start must be below endExclusive.
 */
internal fun isValidTtsRange(start: Int, endExclusive: Int, utteranceLength: Int): Boolean =
    start >= 0 && start < endExclusive &&
        endExclusive <= utteranceLength

/** Positions within 150 ms of the duration count as the end of the item. */
internal fun isAtAudioItemEnd(positionMs: Long, durationMs: Long): Boolean =
    durationMs > 0L && positionMs >= durationMs - 150L

/**
 * Projects one source into engine speech, sentences and role runs; returns null
 * when nothing is left to speak.
 */
internal fun prepareTtsItem(
    rawText: String,
    requestedTitle: String?,
    itemId: String,
    requestedSentence: Int,
    footnoteHandling: FootnoteHandling,
    speechRuns: List<SpeechRun> = emptyList(),
    readerSource: String = "",
    readerKind: String = "",
): PreparedTtsItem? {
    val markdownDocument = readerSource
        .takeIf { it.isNotBlank() && readerKind == "MARKDOWN" }
        ?.let { markdownPlaybackDocument(it, footnoteHandling) }
    // When the Markdown document has no speech, this returns null and never falls back to rawText.
    markdownDocument?.let { document ->
        return preparedMarkdownItem(
            document = document,
            requestedTitle = requestedTitle,
            itemId = itemId,
            requestedSentence = requestedSentence,
            readerSource = readerSource,
            readerKind = readerKind,
        )?.copy(footnoteHandling = footnoteHandling)
    }
    val isPdf = rawText.contains('\ue000')
    val spoken = if (isPdf) {
        projectPdfPlaybackText(rawText, footnoteHandling)
    } else if (speechRuns.isEmpty()) {
        PlainTextNormalizer.normalize(rawText)
    } else {
        rawText
    }
    if (spoken.isBlank()) return null
    // Non-empty speechRuns skip normalization for non-PDF text, so spoken equals rawText here and
    // the runs are only validated, not remapped.
    val sourceRuns = if (spoken == rawText) {
        validatedSpeechRuns(rawText, speechRuns)
    } else {
        remapUnchangedSpeechRuns(rawText, spoken, speechRuns)
    }
    // PDF text already had footnotes handled by projectPdfPlaybackText, so it is not projected
    // again.
    val projection = if (isPdf) {
        RoleAwareText(spoken, sourceRuns)
    } else {
        projectFootnotesRoleAware(spoken, footnoteHandling, sourceRuns)
    }
    val engineSpeech = projection.text
    if (engineSpeech.isBlank()) return null
    val engineRuns = projection.runs
    val parsed = SentenceParser.parse(engineSpeech)
    val sentences = parsed.map { it.text }
    // A blank id becomes a name-based UUID of the spoken text, so identical text always gets the
    // same id.
    val id = itemId.ifBlank { UUID.nameUUIDFromBytes(engineSpeech.toByteArray(Charsets.UTF_8)).toString() }
    // Trimming happens before the blank check, so a whitespace-only title falls through to the
    // first line of speech and then to the fixed label.
    val title = requestedTitle?.trim()?.take(200)?.takeIf { it.isNotBlank() }
        ?: engineSpeech.lineSequence().firstOrNull()?.trim()?.take(160)?.takeIf { it.isNotBlank() }
        ?: "VOCA reading"
    val explicitSentence = explicitInitialSentence(requestedSentence, sentences.size)
    // PDF items keep the original raw text. Other items keep spoken only when footnote projection
    // changed it, and store an empty string otherwise.
    val rawSpeech = if (isPdf) rawText else if (engineSpeech != spoken) spoken else ""
    // Outside PDF, raw runs are stored only when projection changed the text. When it didn't,
    // speechRuns already describe the source.
    val storedRuns = if (isPdf) validatedSpeechRuns(rawText, speechRuns) else {
        if (engineSpeech == spoken) emptyList() else sourceRuns
    }
    val sourceRevision = ContentRevision.forRawSpeech(rawSpeech, storedRuns)
    return PreparedTtsItem(
        PlaybackItem(
            id = id,
            title = title,
            kind = PlaybackKind.TTS,
            source = engineSpeech,
            sentences = sentences,
            initialSentence = explicitSentence,
            rawSpeech = rawSpeech,
            contentRevision = ContentRevision.forTts(
                id = id,
                source = engineSpeech,
                sentences = sentences,
                speechRuns = engineRuns,
                rawProvenanceRevision = sourceRevision,
            ),
            speechRuns = engineRuns,
            rawSpeechRuns = storedRuns,
            rawProvenanceRevision = sourceRevision,
            readerSource = readerSource,
            readerKind = if (readerSource.isNotBlank()) readerKind else "",
        ),
        parsed,
        footnoteHandling,
    )
}

/**
 * Markdown sentences are derived from the document's projected speech text.
 */
private fun preparedMarkdownItem(
    document: MarkdownDocument,
    requestedTitle: String?,
    itemId: String,
    requestedSentence: Int,
    readerSource: String,
    readerKind: String,
): PreparedTtsItem? {
    val spoken = document.speechText
    if (spoken.isBlank()) return null
    val engineRuns = validatedSpeechRuns(spoken, document.speechRuns)
    val parsed = SentenceParser.parse(spoken)
    val sentences = parsed.map { it.text }
    val id = itemId.ifBlank { UUID.nameUUIDFromBytes(spoken.toByteArray(Charsets.UTF_8)).toString() }
    val title = requestedTitle?.trim()?.take(200)?.takeIf { it.isNotBlank() }
        ?: spoken.lineSequence().firstOrNull()?.trim()?.take(160)?.takeIf { it.isNotBlank() }
        ?: "VOCA reading"
    val rawRevision = ContentRevision.forRawSpeech("", emptyList())
    val item = PlaybackItem(
        id = id,
        title = title,
        kind = PlaybackKind.TTS,
        source = spoken,
        sentences = sentences,
        initialSentence = explicitInitialSentence(requestedSentence, sentences.size),
        rawSpeech = "",
        contentRevision = ContentRevision.forTts(id, spoken, sentences, engineRuns, rawRevision),
        speechRuns = engineRuns,
        rawSpeechRuns = emptyList(),
        rawProvenanceRevision = rawRevision,
        readerSource = readerSource,
        readerKind = readerKind,
    )
    // footnoteHandling is not set here, and the caller copies it onto the result.
    return PreparedTtsItem(item, parsed)
}

internal fun sentenceLocalSpeechRuns(
    item: PlaybackItem,
    sentenceIndex: Int,
    sentence: String,
    parsedRanges: List<TextRange>,
): List<SpeechRun> {
    // Missing runs or an out-of-range index yield no runs.
    if (item.speechRuns.isEmpty() || sentenceIndex !in item.sentences.indices) return emptyList()
    val range = parsedRanges.getOrNull(sentenceIndex)
        ?.takeIf {
            // A parsed range is used only if its text and length match the sentence and the source
            // holds those exact characters at its start.
            it.text == sentence &&
                it.start >= 0 &&
                it.end <= item.source.length &&
                it.end - it.start == sentence.length &&
                item.source.regionMatches(it.start, sentence, 0, sentence.length)
        }
    // Without a trusted parsed range, locate the sentence by scanning the source in order.
    val start = range?.start ?: run {
        // Sentences are matched in order from the end of the previous match, so a repeated
        // sentence maps to its own occurrence. For example, with "Yes." at index 0 and index 2,
        // index 2 resolves to the second occurrence.
        var search = 0
        var found = -1
        for (index in 0..sentenceIndex) {
            val match = item.source.indexOf(item.sentences[index], search)
            if (match < 0) return emptyList()
            found = match
            search = match + item.sentences[index].length
        }
        // The caller's sentence must equal the stored one, or the scanned offset would belong to
        // other text.
        if (item.sentences[sentenceIndex] != sentence) return emptyList()
        found
    }
    val end = range?.end ?: start + sentence.length
    return sentenceSpeechRuns(item.speechRuns, start, end)
}
