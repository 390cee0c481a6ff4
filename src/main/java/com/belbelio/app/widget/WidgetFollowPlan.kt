/*
 * Bundles a target, a head and a moved flag as one value.
 */
package com.belbelio.app.widget

internal data class WidgetFollowPlan(val target: Int, val head: Int, val moved: Boolean)
