package com.belbelio.app.tts.ui

/** Kaydırmasız okumada kaynak ve hedef cümle indeksleri. */
data class ReaderNoScrollTarget(
    val sourceSentence: Int,
    val targetSentence: Int,
)
