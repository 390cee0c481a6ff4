/*
 * Wraps a MainViewModel as a no-argument function that calls its cancelSourceEdit.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

private class CancelSourceEditReference(
    private val receiver: MainViewModel,
) : () -> Unit {
    override fun invoke() = receiver.cancelSourceEdit()
}
