/*
 * Pure decisions for when the reader takes, highlights, clears or discards text pushed by the
 * service. Each function reads only its arguments, so callers must supply the current projected
 * item and text.
 */
package com.belbelio.app.app.ui

internal fun readerShowsStaleItem(itemId: String?, projectedItemId: String?): Boolean =
    itemId != null && projectedItemId != null &&
        itemId != projectedItemId

internal fun shouldProjectServiceText(
    isEditingSource: Boolean,
    itemId: String?,
    text: String,
    projectedItemId: String?,
    projectedText: String,
): Boolean = !isEditingSource && itemId != null && text.isNotBlank() &&
    (itemId != projectedItemId || text != projectedText)

/**
 * Clamps into the valid sentence indexes: a request of 7 with 5 sentences gives 4, and with 0
 * sentences any request gives 0.
 */
internal fun boundedStartSentence(requested: Int, sentenceCount: Int): Int =
    requested.coerceIn(0, (sentenceCount - 1).coerceAtLeast(0))

internal fun shouldApplyServiceHighlight(
    isEditingSource: Boolean,
    isMp3Active: Boolean,
): Boolean = !isEditingSource && !isMp3Active

internal fun shouldClearReaderForAudioSelection(currentUri: String?, incomingUri: String?): Boolean =
    incomingUri != null && incomingUri != currentUri

internal fun shouldClearReaderPresentation(
    visibleText: String,
    incomingItemId: String,
    incomingText: String,
    projectedItemId: String?,
): Boolean = when {
    // Without a projected item, only the visible text can show a change; once one exists, the item
    // ids alone decide.
    projectedItemId == null -> visibleText != incomingText
    else -> incomingItemId != projectedItemId
}

/**
 * Branches are tried in order, so an expected item wins over a matching predecessor. For example,
 * while awaiting with expected b and predecessor a: incoming a is ignored and waiting continues,
 * incoming b becomes owned, and incoming c drops the owner but keeps waiting.
 */
internal fun resolveProjectionOwnership(
    incomingItemId: String?,
    ownedItemId: String?,
    awaitingLocalProjection: Boolean,
    expectedItemId: String? = null,
    predecessorItemId: String? = null,
): ProjectionOwnership = when {
    incomingItemId == null -> ProjectionOwnership(ownedItemId, awaitingLocalProjection, ownsIncoming = false)

    incomingItemId == ownedItemId ->
        ProjectionOwnership(ownedItemId, awaiting = false, ownsIncoming = true)

    awaitingLocalProjection && expectedItemId != null && incomingItemId == expectedItemId ->
        ProjectionOwnership(incomingItemId, awaiting = false, ownsIncoming = true)

    awaitingLocalProjection && incomingItemId == predecessorItemId ->
        ProjectionOwnership(ownedItemId, awaiting = true, ownsIncoming = false, ignoreIncoming = true)

    awaitingLocalProjection && expectedItemId == null ->
        ProjectionOwnership(incomingItemId, awaiting = false, ownsIncoming = true)

    awaitingLocalProjection -> ProjectionOwnership(null, awaiting = true, ownsIncoming = false)

    else -> ProjectionOwnership(null, awaiting = false, ownsIncoming = false)
}
