/*
 * Reads and saves speech rate, pitch and font size; only font size is observable as a Flow.
 */
package com.belbelio.app.tts.domain.repository

import kotlinx.coroutines.flow.Flow

interface PreferenceRepository {
    suspend fun getSpeechRate(): Float
    suspend fun getPitch(): Float
    val fontSize: Flow<Float>

    suspend fun saveSpeechRate(rate: Float)
    suspend fun savePitch(pitch: Float)
    suspend fun saveFontSize(size: Float)
}
