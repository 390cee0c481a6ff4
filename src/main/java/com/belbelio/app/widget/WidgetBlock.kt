package com.belbelio.app.widget

// A span of the document text with its block style, heading level, indent and inline runs.
internal data class WidgetBlock(val range: IntRange, val style: WidgetBlockStyle = WidgetBlockStyle.BODY, val headingLevel: Int = 0, val indent: Int = 0, val inline: List<WidgetInlineRun> = emptyList())
