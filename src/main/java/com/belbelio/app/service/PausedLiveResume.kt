/*
 * Pairs an integer-pair cursor with a spoken offset as immutable value data.
 */
package com.belbelio.app.service

internal data class PausedLiveResume(
    val cursor: Pair<Int, Int>,
    val spokenOffset: Int,
)
