package com.belbelio.app.tts.ui

import G0.f_2
import android.content.ClipboardManager
import y0.b0_2
import y0.c0_2

/**
 * Clipboard that passes everything through to [delegate], except text set while [capture] runs.
 */
internal class SelectionClipboard(private val delegate: c0_2) : c0_2 {
    private var capture: ((String) -> Unit)? = null

    /**
     * Runs [copy] and hands any text it places on the clipboard to [receive] instead of the delegate.
     */
    fun capture(copy: () -> Unit, receive: (String) -> Unit) {
        // Set before [copy] runs, so its setText calls are diverted.
        capture = receive
        try {
            copy()
        } finally {
            // Cleared in finally, so a throwing [copy] doesn't leave later copies captured.
            capture = null
        }
    }

    override fun getClip(): b0_2? = delegate.getClip()

    override val nativeClipboard: ClipboardManager get() = delegate.nativeClipboard

    override fun getText(): f_2? = delegate.getText()

    override fun hasText(): Boolean = delegate.hasText()

    /**
     * Only setText is intercepted; clips always reach the delegate.
     */
    override fun setClip(clipEntry: b0_2?) {
        delegate.setClip(clipEntry)
    }

    override fun setText(annotatedString: f_2) {
        // While capturing, the text goes to the receiver alone and never reaches the delegate.
        capture?.invoke(annotatedString.n) ?: delegate.setText(annotatedString)
    }
}
