/*
 * Returns how many sentences SentenceParser.parse yields for the page text given at construction.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.tts.domain.util.SentenceParser

class ResumedSentenceCounter(private val resumedPageText: String) {
    suspend operator fun invoke(): Int {
        return SentenceParser.parse(resumedPageText).size
    }
}
