package com.belbelio.app.service

/**
 * Whether the moving word follows the voice for this engine, rather than a
 * time-based estimate that can lead or lag it.
 *
 * True when any of:
 * - the moving word is drawn, or
 * - the engine reports word timing for this voice, or
 * - the speech rate is measured.
 *
 * [engineReportsWordTiming] is the engine probe's verdict: `null` = not yet concluded
 * (leans on the other two), `true`/`false` = known.
 */
internal fun wordFollowIsAccurate(
    renderedLane: Boolean,
    engineReportsWordTiming: Boolean?,
    speechRateMeasured: Boolean,
): Boolean = renderedLane || engineReportsWordTiming == true || speechRateMeasured
