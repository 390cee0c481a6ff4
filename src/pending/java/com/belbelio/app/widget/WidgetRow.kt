package com.belbelio.app.widget

import k5.h_2

/** Row showing part of a block, with the index of its first sentence. */
internal data class WidgetRow(
    val range: h_2,
    val block: WidgetBlock,
    val firstSentence: Int,
    /** False when this row continues a block started on an earlier row. */
    val opensBlock: Boolean = true,
    /** False when the block continues on a later row. */
    val closesBlock: Boolean = true,
)
