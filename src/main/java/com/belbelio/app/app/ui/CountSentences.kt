/*
 * Counts sentences as the size of the list that SentenceParser returns for the text.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.util.SentenceParser

internal fun countSentences(text: String): Int = SentenceParser.parse(text).size
