/*
 * Carries a PCM sample rate and channel count as one immutable value.
 */
package com.belbelio.app.service

internal data class PcmWavFormat(val sampleRate: Int, val channelCount: Int)
