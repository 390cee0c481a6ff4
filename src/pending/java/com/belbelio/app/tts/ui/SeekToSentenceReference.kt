/*
 * Forwards a sentence index to the wrapped MainViewModel's seekToSentence, so it can be passed as
 * an (Int) -> Unit.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

private class SeekToSentenceReference(
    private val receiver: MainViewModel,
) : (Int) -> Unit {
    override fun invoke(sentenceIndex: Int) = receiver.seekToSentence(sentenceIndex)
}
