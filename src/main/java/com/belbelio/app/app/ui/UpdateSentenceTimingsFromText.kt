/*
 * Splits text into sentences and builds timing entries with zero start and duration. It then
 * switches to the main dispatcher and publishes them only if its generation is still current.
 * Cancellation is rethrown; other exceptions end the call without publishing.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.model.SentenceTimingInfo
import com.belbelio.app.tts.domain.util.SentenceParser
import d2.e_2
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * テキストを文に分割し、世代が最新であれば文のタイミング情報を公開する。
 */
internal class UpdateSentenceTimingsFromText(
    private val text: String,
    private val viewModel: MainViewModel,
    private val generation: Long
) {
    suspend fun contract() {
        try {
            // Blank text leaves the previously published timings in place.
            if (text.isBlank()) {
                e_2.q()
                return
            }

            e_2.q()
            
            // 1. 文章の分割
            val sentences = SentenceParser.findSentencesWithIndexes(text)
            // Ids join position and start offset: the third sentence starting at offset 40 becomes
            // s_2_40.
            val info = sentences.mapIndexed { index, (begin, end, sentText) ->
                val id = "s_${index}_$begin"
                SentenceTimingInfo(
                    id = id,
                    text = sentText,
                    startMs = 0L,
                    durationMs = 0L
                )
            }
            
            // Checking the gate and writing the state together on the main dispatcher stops a
            // stale result from replacing a newer generation's timings.
            withContext(Dispatchers.Main.immediate) {
                // Generation Gate: 最新(current)でなければ公開しない
                if (viewModel.sentenceTimingPublicationGate.isCurrent(generation)) {
                    viewModel._sentenceTimings.value = info
                    e_2.q()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // エラーをログに残して復帰する
            e_2.u()
        }
    }
}
