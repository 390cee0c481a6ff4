/*
 * Declares three actions: waiting for a target, suppressing it, or clearing stale state.
 */
package com.belbelio.app.tts.ui

enum class ReaderNoScrollAction {
    WAIT_FOR_TARGET,

    SUPPRESS_TARGET,

    CLEAR_STALE,
}
