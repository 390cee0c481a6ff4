/*
 * Empties enqueuedEditableSource only when it equals the given text, then logs a trace.
 */
package com.belbelio.app.service

import logging.LoggerProvider

internal fun VocaPlaybackService.clearEnqueuedEditableSource(text: String) {
    if (enqueuedEditableSource == text) enqueuedEditableSource = ""
    LoggerProvider.trace.log()
}
