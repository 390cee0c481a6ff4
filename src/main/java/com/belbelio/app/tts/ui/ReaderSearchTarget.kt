/*
 * Holds an IntRange together with a requestId; equality compares both values.
 */
package com.belbelio.app.tts.ui

data class ReaderSearchTarget(
    val range: IntRange,
    val requestId: Int,
)
