package com.belbelio.app.tts.ui

import android.content.ClipboardManager as NativeClipboard
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Clipboard that passes everything through to [delegate], except text set while [capture] runs.
 */
internal class SelectionClipboard(private val delegate: ClipboardManager) : ClipboardManager {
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

    override fun getClip(): ClipEntry? = delegate.getClip()

    override val nativeClipboard: NativeClipboard get() = delegate.nativeClipboard

    override fun getText(): AnnotatedString? = delegate.getText()

    override fun hasText(): Boolean = delegate.hasText()

    /**
     * Only setText is intercepted; clips always reach the delegate.
     */
    override fun setClip(clipEntry: ClipEntry?) {
        delegate.setClip(clipEntry)
    }

    override fun setText(annotatedString: AnnotatedString) {
        // While capturing, the text goes to the receiver alone and never reaches the delegate.
        capture?.invoke(annotatedString.text) ?: delegate.setText(annotatedString)
    }
}
