package com.belbelio.app.widget

import com.belbelio.app.tts.domain.model.TextRange

// The widget's document: its text, sentence ranges, blocks and an identity string.
data class WidgetDocument(val text: String, val sentences: List<TextRange>, val blocks: List<WidgetBlock>, val identity: String)
