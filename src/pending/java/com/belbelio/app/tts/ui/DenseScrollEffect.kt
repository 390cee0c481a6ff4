package com.belbelio.app.tts.ui

import androidx.compose.foundation.lazy.LazyListState

/** Scrolls dense reader list to [target] by chunk index + offset within chunk. */
internal suspend fun scrollDenseTargetIntoView(
    listState: LazyListState,
    target: DenseScrollTarget,
    estimatedChunkPx: Int,
) {
    // The offset comes from estimatedChunkPx rather than measured row height, so it may land
    // inexactly.
    val px = target.withinChunk * estimatedChunkPx
    listState.j(target.chunk, h5.a_2.O(px))
}
