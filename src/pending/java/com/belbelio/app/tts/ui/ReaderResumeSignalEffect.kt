/*
 * Turns a positive resume signal into a reader jump: it resolves the sentence to resume from, then
 * hands follow ownership to the spoken text, anchors to the top and issues a new markdown jump
 * request.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor

internal suspend fun runReaderResumeSignal(
    readerPlaybackActive: Boolean,
    ttsSnapshotOwnsReader: Boolean,
    readerResumeSignal: Int,
    sessionPlaybackState: ReaderPlaybackState,
    ttsState: ReaderPlaybackState,
    onFollowOwnership: (ReaderFollowOwnership) -> Unit,
    readerFollowOwnership: ReaderFollowOwnership,
    onJumpAnchor: (ReaderFollowAnchor) -> Unit,
    readerJumpRequestId: Int,
    setJumpRequestId: (Int) -> Unit,
    setMarkdownJumpRequest: (MarkdownJumpRequest?) -> Unit,
) {
    // A signal of zero or less means no resume was requested.
    if (readerResumeSignal <= 0) return
    // A null index stops here, before any ownership, anchor or jump state changes.
    val resumeSentenceIndex = readerResumeSentenceIndex(
        readerPlaybackActive = readerPlaybackActive,
        sessionCurrentSentenceIndex = sessionPlaybackState.currentSentenceIndex,
        sessionSentenceCount = sessionPlaybackState.sentenceCount,
        compatibilityCurrentSentenceIndex = ttsState.currentSentenceIndex,
        compatibilitySentenceCount = ttsState.sentences.size,
        ttsSnapshotOwnsReader = ttsSnapshotOwnsReader,
    ) ?: return

    onFollowOwnership(readerFollowOwnership.onJumpToSpokenText())
    onJumpAnchor(ReaderFollowAnchor.TOP)
    // Each request gets the next id, so 4 becomes 5, and the same value is stored after the
    // request is set.
    val nextRequestId = readerJumpRequestId + 1
    setMarkdownJumpRequest(
        MarkdownJumpRequest(
            requestId = nextRequestId,
            sentenceIndex = resumeSentenceIndex,
            anchor = ReaderFollowAnchor.TOP,
        ),
    )
    setJumpRequestId(nextRequestId)
}
