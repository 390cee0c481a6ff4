package com.belbelio.app.widget

import com.belbelio.app.tts.domain.model.TTSState

/** Raw reader inputs: the TTS state and the document it reads. */
internal data class WidgetReaderSource(val tts: TTSState, val document: WidgetDocument)
