/*
 * Declares four press states: waiting, short release, selecting and ignore.
 */
package com.belbelio.app.tts.ui

enum class ReaderPressState { WAITING, SHORT_RELEASE, SELECTING, IGNORE }
