/*
 * Wraps a MainViewModel as a no-argument Function0, whose invoke casts the bound receiver and
 * calls cancelDocumentProcessing.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

internal class CancelDocumentProcessingReference(boundReceiver: Any?) : kotlin.jvm.internal.i_2(0, 0, MainViewModel::class.java, boundReceiver, "cancelDocumentProcessing", "cancelDocumentProcessing()V"), Function0<Unit> {
    override fun invoke() {
        (receiver as MainViewModel).cancelDocumentProcessing()
    }
}
