/*
 * Loads the list of sentence timings for a JSON file URI by passing the held Context and the URI
 * to SentenceTimingLoader.load and returning its list unchanged.
 */
package com.belbelio.app.tts.domain.usecase

import android.content.Context
import android.net.Uri
import com.belbelio.app.tts.domain.model.SentenceTiming
import o7.a_2

class LoadSentenceTimingUseCase(private val context: Context) {
    
    suspend operator fun invoke(jsonUri: Uri): List<SentenceTiming> {
        a_2.a.q("LoadSentenceTimingUseCase: Loading sentence timings from: $jsonUri")
        val sentenceTimings = SentenceTimingLoader.load(context, jsonUri)
        return sentenceTimings
    }
}
