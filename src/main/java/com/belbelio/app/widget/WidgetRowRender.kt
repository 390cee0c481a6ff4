package com.belbelio.app.widget

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.TypedValue

import com.belbelio.app.tts.ui.markdownHeadingScale

private const val HEADING_BOTTOM_DP = 2f
private const val HEADING_TOP_DP = 14f
private const val LIST_INDENT_DP = 18f
private const val MONOSPACE = "monospace"
const val ROW_HORIZONTAL_PADDING_DP = 4f
const val ROW_PADDING_DP = 3f
const val WIDGET_ACTIVE_TEXT = 0xFFFFB000.toInt()
private const val WIDGET_CODE_TEXT = 0xFFE0A000.toInt()
const val WIDGET_IDLE_TEXT = 0xFFCC8F00.toInt()
private const val WIDGET_QUOTE_TEXT = 0xFFA87400.toInt()
const val WIDGET_SENTENCE_HIGHLIGHT = 0xFF4A2E00.toInt()

/** Renders one row into an Android [CharSequence] for the widget's TextViews. The
 *  block style supplies spans across the whole row; inline runs and the sentence
 *  highlight are clipped to the row. */
internal fun renderWidgetRow(
    document: WidgetDocument,
    row: WidgetRow,
    sentence: IntRange?,
    palette: WidgetRowPalette,
    indentPx: Int,
): CharSequence {
    val base = row.range.first
    // The row range is inclusive, so last + 1 is the exclusive end. A row of 10..19 yields 10
    // characters.
    val rowText = document.text.substring(row.range.first, row.range.last + 1)
    val spannable = SpannableStringBuilder(rowText)

    // Paragraph-wide styling first, so inline runs and the sentence tint win on
    // top of it.
    when (row.block.style) {
        WidgetBlockStyle.HEADING -> {
            val level = row.block.headingLevel
            spannable.wholeSpan(RelativeSizeSpan(markdownHeadingScale(level)))
            spannable.wholeSpan(StyleSpan(Typeface.BOLD))
            spannable.wholeSpan(ForegroundColorSpan(palette.heading))
        }
        WidgetBlockStyle.QUOTE -> {
            spannable.paragraphSpan(QuoteSpan(palette.quote))
            spannable.wholeSpan(ForegroundColorSpan(palette.quote))
        }
        WidgetBlockStyle.CODE -> {
            spannable.wholeSpan(TypefaceSpan(MONOSPACE))
            spannable.wholeSpan(ForegroundColorSpan(palette.code))
        }
        WidgetBlockStyle.LIST_ITEM -> {
            // No margin is added when the indent is 0 or indentPx is not positive. Indent 2 with
            // indentPx 36 gives a 72px leading margin.
            if (row.block.indent > 0 && indentPx > 0) {
                spannable.paragraphSpan(LeadingMarginSpan.Standard(row.block.indent * indentPx))
            }
        }
        WidgetBlockStyle.TABLE_ROW, WidgetBlockStyle.BODY -> Unit
    }

    // Inline runs carry document offsets; shift them to this row and clamp them
    // to its ends.
    for (run in row.block.inline) {
        val global = run.range
        // Example: run 5..14 with base 10 on an 8-character row becomes 0..5. Start is clamped up
        // to 0, and the end is 15 - 10 = 5.
        val start = (global.first - base).coerceIn(0, spannable.length)
        // The end is clamped to at least start, so the span is never inverted. A run wholly
        // outside the row collapses to an empty range and is skipped below.
        val endExclusive = (global.last + 1 - base).coerceIn(start, spannable.length)
        if (endExclusive > start) {
            // The combined case is checked first, so a run gets exactly one style span.
            if (run.bold && run.italic) {
                spannable.setSpan(StyleSpan(Typeface.BOLD_ITALIC), start, endExclusive)
            } else if (run.bold) {
                spannable.setSpan(StyleSpan(Typeface.BOLD), start, endExclusive)
            } else if (run.italic) {
                spannable.setSpan(StyleSpan(Typeface.ITALIC), start, endExclusive)
            }
            if (run.monospace) {
                spannable.setSpan(TypefaceSpan(MONOSPACE), start, endExclusive)
            }
            if (run.link) {
                spannable.setSpan(UnderlineSpan(), start, endExclusive)
                spannable.setSpan(ForegroundColorSpan(palette.link), start, endExclusive)
            }
        }
    }

    // This is set after the inline runs, so within the sentence highlightText is applied over a
    // link colour.
    if (sentence != null) {
        // The same clamping as the inline runs. A sentence that does not touch this row yields an
        // empty range and adds no spans.
        val start = (sentence.first - base).coerceIn(0, spannable.length)
        val endExclusive = (sentence.last + 1 - base).coerceIn(start, spannable.length)
        if (endExclusive > start) {
            spannable.setSpan(BackgroundColorSpan(palette.highlight), start, endExclusive)
            spannable.setSpan(ForegroundColorSpan(palette.highlightText), start, endExclusive)
        }
    }
    return spannable
}

private fun SpannableStringBuilder.setSpan(what: Any, start: Int, end: Int) {
    // With exclusive edges, text inserted at either end of the span is not taken into it.
    setSpan(what, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

private fun SpannableStringBuilder.wholeSpan(what: Any) {
    setSpan(what, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/** Span paragraph-affecting properties to the whole row: alignment, margins and
 *  the quote stripe only behave when set across the entire paragraph text. */
private fun SpannableStringBuilder.paragraphSpan(what: Any) {
    // With an inclusive start, text inserted at the start of the row stays inside the paragraph
    // span.
    setSpan(what, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
}

/** The active sentence as a row-local range, or null when off this row. */
internal fun rowHighlight(row: WidgetRow, sentence: IntRange?): IntRange? {
    if (sentence == null) return null
    // The result is row-local and inclusive, unlike the exclusive ends used when rendering. Row
    // 10..19 with sentence 15..30 gives 5..9.
    val start = sentence.first.minus(row.range.first).coerceAtLeast(0)
    val end = sentence.last.minus(row.range.first).coerceAtMost(row.range.last - row.range.first)
    // Sentence 0..8 on row 10..19 gives end -2 and start 0, so null is returned.
    return if (end < start) null else IntRange(start, end)
}

/** The list indent step in pixels. */
internal fun widgetListIndentPx(context: Context): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LIST_INDENT_DP, context.resources.displayMetrics).toInt()

/** Top padding where a row opens its block and bottom padding where it closes it;
 *  headings get more room above and less below. */
internal fun widgetRowPadding(row: WidgetRow, densityPx: (Float) -> Int): WidgetRowPadding {
    val heading = row.block.style == WidgetBlockStyle.HEADING
    // A row that both opens and closes its block gets both paddings. Rows in the middle of a block
    // get 0 on both sides.
    return WidgetRowPadding(
        if (row.opensBlock) densityPx(if (heading) HEADING_TOP_DP else ROW_PADDING_DP) else 0,
        if (row.closesBlock) densityPx(if (heading) HEADING_BOTTOM_DP else ROW_PADDING_DP) else 0,
    )
}

/** The widget's fixed palette. */
internal fun widgetRowPalette(): WidgetRowPalette = WidgetRowPalette(
    body = WIDGET_IDLE_TEXT,
    heading = WIDGET_ACTIVE_TEXT,
    quote = WIDGET_QUOTE_TEXT,
    code = WIDGET_CODE_TEXT,
    link = WIDGET_ACTIVE_TEXT,
    highlight = WIDGET_SENTENCE_HIGHLIGHT,
    highlightText = WIDGET_ACTIVE_TEXT,
)
