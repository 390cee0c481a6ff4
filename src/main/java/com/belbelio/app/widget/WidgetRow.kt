package com.belbelio.app.widget


/** Row showing part of a block, with the index of its first sentence. */
internal data class WidgetRow(
    val range: IntRange,
    val block: WidgetBlock,
    val firstSentence: Int,
    /** False when this row continues a block started on an earlier row. */
    val opensBlock: Boolean = true,
    /** False when the block continues on a later row. */
    val closesBlock: Boolean = true,
)
