/*
 * Splits projected text into sentences by delegating to SentenceParser.parse.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.util.SentenceParser

fun parseProjectedRanges(projectedPartialText: String) = SentenceParser.parse(projectedPartialText)
