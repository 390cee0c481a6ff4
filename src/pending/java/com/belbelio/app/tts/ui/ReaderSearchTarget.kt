package com.belbelio.app.tts.ui

import ranges.BlockSpanRange

/**
 * Two targets with the same range are unequal when their requestId differs.
 */
data class ReaderSearchTarget(
    val range: BlockSpanRange,
    val requestId: Int,
)
