/*
 * Data class holding an index range plus two integer weights, with value equality.
 */
package com.belbelio.app.service

data class WeightedWord(
    val range: IntRange,
    val speechWeight: Int,
    val pauseWeight: Int,
)
