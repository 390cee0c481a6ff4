/*
 * Lays out row text with StaticLayout, using one fixed paint and a text width derived from the
 * widget's minimum width option and display metrics. It returns row heights, the vertical extent
 * of a highlighted character range, and how many leading characters of a sample fit in the list
 * height. measurementKey combines the same size options and densities, so callers can tell when
 * earlier measurements no longer match.
 */
package com.belbelio.app.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Bundle
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.TypedValue


/** Measures widget row text to place rows and sentence highlights. */
internal class WidgetRowMeasurer(
    private val context: Context,
    manager: AppWidgetManager,
    appWidgetId: Int,
) {
    private val metrics = context.resources.displayMetrics
    private val options = manager.getAppWidgetOptions(appWidgetId)
    private val paint = TextPaint().apply {
        isAntiAlias = true
        textSize = sp(ROW_TEXT_SP)
    }
    /**
     * Example: the 180 dp fallback at density 2 gives 360 px, minus 48 px of chrome, which is 312
     * px; the result never drops below 80 px.
     */
    private val textWidthPx = run {
        val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)
            .coerceAtLeast(120)
        (dp(width.toFloat()) - dp(CHROME_HORIZONTAL_DP)).toInt().coerceAtLeast(80)
    }

    fun dp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics)

    private fun sp(value: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, metrics)

    /**
     * The 92 dp of vertical chrome is subtracted, so a 180 dp widget at density 2 gives 360 - 184
     * = 176 px, with a floor of 60 px.
     */
    fun listHeightPx(): Int {
        val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
            .coerceAtLeast(100)
        return (dp(height.toFloat()) - dp(CHROME_VERTICAL_DP)).toInt().coerceAtLeast(60)
    }

    fun measure(
        text: CharSequence,
        span: IntRange?,
        padding: WidgetRowPadding = WidgetRowPadding(dp(3f).toInt(), dp(3f).toInt()),
    ): MeasuredRow {
        // Empty text gets zero height and no padding at all.
        if (text.isEmpty()) return MeasuredRow(0, 0, 0)
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, textWidthPx)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(dp(ROW_LINE_SPACING_DP), 1f)
            .setIncludePad(true)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
        // Padding is added outside the layout, so every non-empty row is taller than its text by
        // padding.totalPx.
        val total = layout.height + padding.totalPx
        // Without a span, the highlight is reported as the full row from the top.
        if (span == null) return MeasuredRow(total, 0, total)
        // The span is clamped into the text, and last is kept at or after first, so out-of-range
        // or reversed spans still map to real lines.
        val firstChar = span.first.coerceIn(0, text.length - 1)
        val lastChar = span.last.coerceIn(firstChar, text.length - 1)
        val firstLine = layout.getLineForOffset(firstChar)
        val lastLine = layout.getLineForOffset(lastChar)
        val top = layout.getLineTop(firstLine)
        val bottom = layout.getLineBottom(lastLine)
        // The highlight top is shifted by the top padding so it lines up with the padded row.
        return MeasuredRow(
            heightPx = total,
            spanTopPx = top + padding.topPx,
            spanHeightPx = (bottom - top).coerceAtLeast(0),
        )
    }

    /** Key of the widget size and display density that the measurements depend on. */
    fun measurementKey(): String =
        "${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 180)}x" +
            "${options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)}:" +
            "${metrics.densityDpi}:${metrics.scaledDensity}"

    /** Number of leading characters of [sample] that fit in the list viewport. */
    fun viewportChars(sample: String): Int {
        // A blank sample cannot be measured, so a fixed character count is returned instead.
        if (sample.isBlank()) return 650
        val layout = StaticLayout.Builder
            .obtain(sample, 0, sample.length, paint, textWidthPx)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(dp(ROW_LINE_SPACING_DP), 1f)
            .setIncludePad(true)
            .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
            .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
            .build()
        // A 6 dp margin is kept below the last line, and at least 1 px is left.
        val availableHeight = (listHeightPx() - dp(6f).toInt()).coerceAtLeast(1)
        if (layout.height <= availableHeight) return sample.length
        val lastVisibleLine = layout.getLineForVertical(availableHeight).coerceAtLeast(1)
        return layout.getLineStart(lastVisibleLine)
    }

    private companion object {
        // Text size, line spacing and outer chrome used when measuring rows.
        const val ROW_TEXT_SP = 15f
        const val ROW_LINE_SPACING_DP = 2f
        const val CHROME_HORIZONTAL_DP = 24f
        const val CHROME_VERTICAL_DP = 92f
    }
}
