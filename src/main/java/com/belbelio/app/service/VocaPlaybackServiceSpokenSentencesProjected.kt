package com.belbelio.app.service

import com.belbelio.app.domain.reader.PronunciationRule
import com.belbelio.app.playback.PlaybackItem
import com.belbelio.app.tts.domain.model.TextRange
import java.util.Locale

/**
 * Projects every sentence of the item snapshot to its spoken form, using the given
 * rules and locale.
 */
internal fun spokenSentencesProjected(
    snapshot: PlaybackItem,
    rangesSnapshot: List<TextRange>,
    rules: List<PronunciationRule>,
    locale: Locale,
): List<String> = snapshot.sentences.mapIndexed { projectedIndex, sentence ->
    speechProjectionOf(
        sentence,
        rules,
        locale,
        sentenceLocalSpeechRuns(snapshot, projectedIndex, sentence, rangesSnapshot),
    ).spoken
}
