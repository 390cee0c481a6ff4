/*
 * Counts the sentences SentenceParser finds in the updated text.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.util.SentenceParser

internal suspend fun MainViewModel.boundedStartSentenceCount(updatedText: String): Int = SentenceParser.parse(updatedText).size
