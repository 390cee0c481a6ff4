package com.belbelio.app.widget

import com.belbelio.app.tts.data.prefs.ReaderFollowAnchor

/** Part of the viewport kept free below the spoken span before a page turn. */
private const val FOLLOW_LEAD_FRACTION = 0.2f

/** Last row after [start] that still fits once [from] pixels are used and rows are added until [leadBudget]. */
private fun rowBelow(
    from: Int,
    start: Int,
    rowCount: Int,
    leadBudget: Int,
    heightPx: (Int) -> Int,
): Int {
    var used = from
    var index = start
    // Heights are added for the rows after start only; start's own share is already counted in
    // from.
    while (index + 1 <= rowCount - 1) {
        val next = index + 1
        used += heightPx(next).coerceAtLeast(0)
        // Returns start itself when even the next row does not fit. Example: from 100, next
        // heights 200 and 300, budget 500 gives start + 1.
        if (used > leadBudget) break
        index = next
    }
    return index
}

/**
 * Pixels from the top of [leftStart] to the bottom of the spoken span in [activeRow]. Stops early
 * and returns the partial sum once the rows before [activeRow] exceed [limitPx].
 */
private fun spanBottomBelow(
    leftStart: Int,
    activeRow: Int,
    spanTopPx: Int,
    spanHeightPx: Int,
    limitPx: Int,
    heightPx: (Int) -> Int,
): Int {
    var used = 0
    for (row in leftStart until activeRow) {
        used += heightPx(row).coerceAtLeast(0)
        // Returning a sum above limitPx makes the caller's "<= limit" test fail, so the remaining
        // rows need not be measured.
        if (used > limitPx) return used
    }
    return used + spanTopPx + spanHeightPx
}

/**
 * Decides the rows a paged follow-scroll shows: the last row that fits, the row kept at the top,
 * and whether the top moved to the active row. CENTRE keeps the spoken span around the viewport
 * middle; otherwise [head] stays at the top while the span still fits in the reveal budget, and a
 * new page starts at the active row when it does not.
 */
internal fun widgetFollowPlan(
    head: Int?,
    activeRow: Int,
    rowCount: Int,
    viewportPx: Int,
    spanTopPx: Int,
    spanHeightPx: Int,
    anchor: ReaderFollowAnchor,
    slackPx: Int = 0,
    heightPx: (Int) -> Int,
): WidgetFollowPlan {
    // Result fields are last row, top row, and whether the top moved to the active row.
    if (activeRow < 0 || rowCount <= 0) return WidgetFollowPlan(-1, -1, false)
    val anchorRow = activeRow.coerceIn(0, rowCount - 1)
    if (viewportPx <= 0) return WidgetFollowPlan(anchorRow, anchorRow, true)

    if (anchor == ReaderFollowAnchor.CENTRE) {
        // Fill from the span's top down to the viewport middle plus half the span.
        val target = viewportPx / 2 + spanHeightPx / 2 - slackPx
        val used = (heightPx(anchorRow) - spanTopPx).coerceAtLeast(0)
        return WidgetFollowPlan(rowBelow(used, anchorRow, rowCount, target.coerceAtLeast(1), heightPx), anchorRow, true)
    }

    // Example: viewport 1000 gives a reveal budget of 800, leaving 200 pixels below the span.
    val revealPx = (viewportPx * (1f - FOLLOW_LEAD_FRACTION)).toInt().coerceAtLeast(1)
    val keepHead = head != null && head in 0..anchorRow &&
        spanBottomBelow(head, anchorRow, spanTopPx, spanHeightPx, revealPx, heightPx) <= revealPx
    // keepHead is only true when head is non-null.
    val topRow = if (keepHead) head!! else anchorRow
    val lastRow = rowBelow(heightPx(topRow), topRow, rowCount, (viewportPx - slackPx).coerceAtLeast(1), heightPx)
    return WidgetFollowPlan(lastRow, topRow, !keepHead)
}
