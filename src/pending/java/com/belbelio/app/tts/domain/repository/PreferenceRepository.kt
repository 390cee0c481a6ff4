package com.belbelio.app.tts.domain.repository

import s5.h_2

interface PreferenceRepository {
    suspend fun getSpeechRate(): Float
    suspend fun getPitch(): Float
    /**
     * Unlike rate and pitch, font size is a property rather than a suspending getter.
     */
    val fontSize: h_2<Float>

    suspend fun saveSpeechRate(rate: Float)
    suspend fun savePitch(pitch: Float)
    suspend fun saveFontSize(size: Float)
}
