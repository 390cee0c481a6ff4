package com.belbelio.app.tts.ui

import M.K0_2
import M.b0_2
import M.b3_2
import M.d3_2
import M.e3_2
import M.v1_2
import O.l_2
import O.q_2
import a0.a_2
import a0.b_2
import androidx.compose.foundation.layout.d_2
import com.belbelio.app.app.ui.MainAction
import com.belbelio.app.app.ui.MainViewModel
import h0.r_2
import x.j0_2

/**
 * Card body with two layouts chosen by the collapsed flag. totalPages -1 and 0 are special states,
 * positive values mean counted pages, and anything below -1 falls back to generic text.
 */
internal class MainScreenLoadingCardContent(
    private val isLoadingIndicatorCollapsed: O.d0_2,
    private val totalPages: Int,
    private val loadedPages: Int,
    private val viewModel: MainViewModel
) : f5.c_2 {
    /**
     * Generic three-argument entry. A wrong argument type throws ClassCastException, and the third
     * argument must be a Number.
     */
    override fun invoke(o: Any?, o1: Any?, o2: Any?): Any? {
        invoke(o as x.v_2, o1 as O.m_2, (o2 as Number).toInt())
        return Unit
    }

    fun invoke(cardScope: x.v_2, composer: O.m_2, flags: Int) {
        // Q() is called instead of building content only when the masked flags equal 0x10 and D()
        // returns true. Otherwise one of the two layouts is emitted.
        if ((flags and 0x51) == 0x10 && (composer as q_2).D()) {
            composer.Q()
        } else {
            val baseModifier = a0.m_2.a
            // A true result selects the compact single-row layout. False selects the full column
            // with header, bar, status text and actions.
            if (MainScreenKt.`MainScreen$lambda$81`(isLoadingIndicatorCollapsed)) {
                val restartableCard = composer as q_2
                restartableCard.W(1515214750)
                val collapsedRow = androidx.compose.foundation.layout.c_2.i(d_2.a, 16f, 8f)
                val collapsedRowArrangement = x.j.f
                val collapsedContentAlignment = b_2.x
                val collapsedRowMeasurePolicy = x.h0_2.b(collapsedRowArrangement, collapsedContentAlignment, restartableCard, 54)
                val collapsedRowKeyHash = restartableCard.P_3
                val collapsedRowLocals = restartableCard.m()
                val collapsedRowModifier = a_2.c(restartableCard, collapsedRow)
                val nodeFactory = x0.j.b
                restartableCard.a0()
                if (restartableCard.O_3) {
                    restartableCard.l(nodeFactory)
                } else {
                    restartableCard.j0()
                }
                O.d_2.U(restartableCard, collapsedRowMeasurePolicy, x0.j.f)
                O.d_2.U(restartableCard, collapsedRowLocals, x0.j.e)
                val setKeyHash = x0.j.g
                // The stored key hash is rewritten when O_3 is set or when the stored value
                // differs from P_3. An unchanged reused node skips the write.
                if (restartableCard.O_3 || restartableCard.M() != collapsedRowKeyHash) {
                    Z0.c_2.x(collapsedRowKeyHash, restartableCard, collapsedRowKeyHash, setKeyHash)
                }
                O.d_2.U(restartableCard, collapsedRowModifier, x0.j.d)
                val collapsedStatusModifier = j0_2.a()
                val collapsedContent = x.j.a
                val collapsedPrimaryRow = x.h0_2.b(collapsedContent, collapsedContentAlignment, restartableCard, 48)
                val collapsedPrimaryRowKeyHash = restartableCard.P_3
                val collapsedPrimaryRowLocals = restartableCard.m()
                val collapsedPrimaryRowModifier = a_2.c(restartableCard, collapsedStatusModifier)
                restartableCard.a0()
                if (restartableCard.O_3) {
                    restartableCard.l(nodeFactory)
                } else {
                    restartableCard.j0()
                }
                O.d_2.U(restartableCard, collapsedPrimaryRow, x0.j.f)
                O.d_2.U(restartableCard, collapsedPrimaryRowLocals, x0.j.e)
                if (restartableCard.O_3 || restartableCard.M() != collapsedPrimaryRowKeyHash) {
                    Z0.c_2.x(collapsedPrimaryRowKeyHash, restartableCard, collapsedPrimaryRowKeyHash, setKeyHash)
                }
                O.d_2.U(restartableCard, collapsedPrimaryRowModifier, x0.j.d)
                // A spinner shows unless pages are counted and all have loaded. Totals of -1 and 0
                // always show the spinner. For example, 10 of 10 shows the check icon and 4 of 10
                // shows the spinner.
                if (totalPages <= 0 || loadedPages < totalPages) {
                    restartableCard.W(-584897502)
                    v1_2.b(d_2.k(baseModifier, 12f), (restartableCard.k(M.d0_2.a) as b0_2).a, 1.5f, 0L, 0, restartableCard, 390, 24)
                    restartableCard.q(false)
                } else {
                    restartableCard.W(-584515272)
                    K0_2.a(android.support.v4.media.session.b_2.t(), "Complete", d_2.k(baseModifier, 12f), (restartableCard.k(M.d0_2.a) as b0_2).a, restartableCard, 432, 0)
                    restartableCard.q(false)
                }
                x.b_2.b(restartableCard, d_2.o(baseModifier, 8f))
                // Examples: -1 gives "Loading...", 0 gives "Processing...", 4 and 10 gives "4/10",
                // and 10 and 10 gives "Complete". A total of -5 reaches the else branch.
                val collapsedProgressText = when {
                    totalPages == -1 -> "Loading..."
                    totalPages == 0 -> "Processing..."
                    totalPages > 0 && loadedPages < totalPages -> "$loadedPages/$totalPages"
                    totalPages > 0 && loadedPages >= totalPages -> "Complete"
                    else -> "Loading..."
                }
                b3_2.b(collapsedProgressText, null, (restartableCard.k(M.d0_2.a) as b0_2).s, 0L, null, 0L, null, 0L, 0, false, 0, 0, (restartableCard.k(e3_2.a) as d3_2).l, restartableCard, 0, 0, 65530)
                // The expand callback is created only when the slot holds l_2.a. After that, every
                // recomposition reuses the same instance.
                var expandLoadingIndicator = Z0.c_2.h(restartableCard, true, -1342591089)
                if (expandLoadingIndicator == l_2.a) {
                    expandLoadingIndicator = CollapseStateLambda(isLoadingIndicatorCollapsed, 1)
                    restartableCard.g0(expandLoadingIndicator)
                }
                restartableCard.q(false)
                M.k0_2.h(
                    expandLoadingIndicator as Function0<Unit>,
                    d_2.k(baseModifier, 48f),
                    false,
                    null,
                    null,
                    `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_9$app_release`(),
                    restartableCard,
                    196662,
                    28
                )
                M.k0_2.h(
                    ViewModelActionLambda(viewModel, 0),
                    d_2.k(baseModifier, 48f),
                    false,
                    null,
                    null,
                    `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_10$app_release`(),
                    restartableCard,
                    196656,
                    28
                )
                // Closes the two rows opened with a0() above, innermost first. The next q(false)
                // closes W(1515214750).
                restartableCard.q(true)
                restartableCard.q(false)
            } else {
                val expandedRestartableCard = composer as q_2
                expandedRestartableCard.W(1519935027)
                val expandedColumn = androidx.compose.foundation.layout.c_2.h(d_2.a, 16f)
                val expandedContent = x.s_2.a(x.j.c, b_2.z, expandedRestartableCard, 0)
                val expandedContentKeyHash = expandedRestartableCard.P_3
                val expandedContentLocals = expandedRestartableCard.m()
                val expandedContentModifier = a_2.c(expandedRestartableCard, expandedColumn)
                val nodeFactory = x0.j.b
                expandedRestartableCard.a0()
                if (expandedRestartableCard.O_3) {
                    expandedRestartableCard.l(nodeFactory)
                } else {
                    expandedRestartableCard.j0()
                }
                O.d_2.U(expandedRestartableCard, expandedContent, x0.j.f)
                O.d_2.U(expandedRestartableCard, expandedContentLocals, x0.j.e)
                val setKeyHash = x0.j.g
                if (expandedRestartableCard.O_3 || expandedRestartableCard.M() != expandedContentKeyHash) {
                    Z0.c_2.x(expandedContentKeyHash, expandedRestartableCard, expandedContentKeyHash, setKeyHash)
                }
                O.d_2.U(expandedRestartableCard, expandedContentModifier, x0.j.d)
                val expandedHeaderRow = x.j.f
                val expandedHeaderAlignment = b_2.x
                val expandedHeaderMeasurePolicy = x.h0_2.b(expandedHeaderRow, expandedHeaderAlignment, expandedRestartableCard, 54)
                val expandedHeaderKeyHash = expandedRestartableCard.P_3
                val expandedHeaderLocals = expandedRestartableCard.m()
                val expandedHeaderModifier = a_2.c(expandedRestartableCard, d_2.a)
                expandedRestartableCard.a0()
                if (expandedRestartableCard.O_3) {
                    expandedRestartableCard.l(nodeFactory)
                } else {
                    expandedRestartableCard.j0()
                }
                O.d_2.U(expandedRestartableCard, expandedHeaderMeasurePolicy, x0.j.f)
                O.d_2.U(expandedRestartableCard, expandedHeaderLocals, x0.j.e)
                if (expandedRestartableCard.O_3 || expandedRestartableCard.M() != expandedHeaderKeyHash) {
                    Z0.c_2.x(expandedHeaderKeyHash, expandedRestartableCard, expandedHeaderKeyHash, setKeyHash)
                }
                O.d_2.U(expandedRestartableCard, expandedHeaderModifier, x0.j.d)
                val typographyLocal = e3_2.a
                b3_2.b("Loading PDF Pages", null, M.k0_2.q(expandedRestartableCard).s, 0L, L0.l_2.q, 0L, null, 0L, 0, false, 0, 0, (expandedRestartableCard.k(typographyLocal) as d3_2).i, expandedRestartableCard, 196614, 0, 65498)
                val startArrangement = x.j.a
                val headerButtonsMeasurePolicy = x.h0_2.b(startArrangement, b_2.w, expandedRestartableCard, 0)
                val headerButtonsKeyHash = expandedRestartableCard.P_3
                val headerButtonsLocals = expandedRestartableCard.m()
                val headerButtonsModifier = a_2.c(expandedRestartableCard, baseModifier)
                expandedRestartableCard.a0()
                if (expandedRestartableCard.O_3) {
                    expandedRestartableCard.l(nodeFactory)
                } else {
                    expandedRestartableCard.j0()
                }
                O.d_2.U(expandedRestartableCard, headerButtonsMeasurePolicy, x0.j.f)
                O.d_2.U(expandedRestartableCard, headerButtonsLocals, x0.j.e)
                if (expandedRestartableCard.O_3 || expandedRestartableCard.M() != headerButtonsKeyHash) {
                    Z0.c_2.x(headerButtonsKeyHash, expandedRestartableCard, headerButtonsKeyHash, setKeyHash)
                }
                O.d_2.U(expandedRestartableCard, headerButtonsModifier, x0.j.d)
                // Follows the same create-once pattern as the collapsed expand callback. The
                // stored collapse handler is reused until its slot is reset.
                expandedRestartableCard.W(-622116372)
                var collapseHandler = expandedRestartableCard.M()
                if (collapseHandler == l_2.a) {
                    collapseHandler = CollapseStateLambda(isLoadingIndicatorCollapsed, 2)
                    expandedRestartableCard.g0(collapseHandler)
                }
                expandedRestartableCard.q(false)
                M.k0_2.h(
                    collapseHandler as Function0<Unit>,
                    d_2.k(baseModifier, 48f),
                    false,
                    null,
                    null,
                    `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_11$app_release`(),
                    expandedRestartableCard,
                    196662,
                    28
                )
                M.k0_2.h(
                    ViewModelActionLambda(viewModel, 1),
                    d_2.k(baseModifier, 48f),
                    false,
                    null,
                    null,
                    `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_12$app_release`(),
                    expandedRestartableCard,
                    196656,
                    28
                )
                // These two q(true) calls close the header-buttons row and the header row. The
                // outer column and later rows stay open.
                expandedRestartableCard.q(true)
                expandedRestartableCard.q(true)
                x.b_2.b(expandedRestartableCard, d_2.e(baseModifier, 8f))
                // All progress-bar branches share this 4f-high modifier, so every state keeps the
                // same bar height.
                val progressBar = d_2.e(d_2.a, 4f)
                // Totals of -1 and 0 draw the same bar without a progress value. Only positive
                // totals pass a fraction.
                when {
                    totalPages == -1 -> {
                        expandedRestartableCard.W(1333800493)
                        v1_2.c(progressBar, M.k0_2.q(expandedRestartableCard).a, r_2.b(0.3f, M.k0_2.q(expandedRestartableCard).A), expandedRestartableCard, 6)
                        expandedRestartableCard.q(false)
                    }
                    totalPages == 0 -> {
                        expandedRestartableCard.W(1334478215)
                        v1_2.c(progressBar, M.k0_2.q(expandedRestartableCard).a, r_2.b(0.3f, M.k0_2.q(expandedRestartableCard).A), expandedRestartableCard, 6)
                        expandedRestartableCard.q(false)
                    }
                    totalPages > 0 -> {
                        expandedRestartableCard.W(1335163966)
                        expandedRestartableCard.W(-1342397506)
                        // `or` does not short-circuit, so both d() calls always run. With `||`, a
                        // change in loadedPages would skip the totalPages call.
                        val pagesChanged = expandedRestartableCard.d(loadedPages) or expandedRestartableCard.d(totalPages)
                        var progressFraction = expandedRestartableCard.M()
                        // The fraction lambda is rebuilt when either count changes or the slot is
                        // empty. Otherwise a stale lambda would keep the old counts.
                        if (pagesChanged || progressFraction == l_2.a) {
                            progressFraction = PageProgressLambda(loadedPages, totalPages, 0)
                            expandedRestartableCard.g0(progressFraction)
                        }
                        expandedRestartableCard.q(false)
                        // This branch only runs with totalPages > 0, so the fraction never divides
                        // by zero here. For example, 3 of 12 gives 0.25.
                        v1_2.d(progressFraction as Function0<Float>, progressBar, M.k0_2.q(expandedRestartableCard).a, r_2.b(0.3f, M.k0_2.q(expandedRestartableCard).A), expandedRestartableCard, 48, 16)
                        expandedRestartableCard.q(false)
                    }
                    else -> {
                        expandedRestartableCard.W(1335901146)
                        expandedRestartableCard.q(false)
                    }
                }
                x.b_2.b(expandedRestartableCard, d_2.e(baseModifier, 8f))
                val progressTextMeasurePolicy = x.h0_2.b(expandedHeaderRow, b_2.x, expandedRestartableCard, 54)
                val progressTextKeyHash = expandedRestartableCard.P_3
                val progressTextLocals = expandedRestartableCard.m()
                val progressTextModifier = a_2.c(expandedRestartableCard, d_2.a)
                expandedRestartableCard.a0()
                if (expandedRestartableCard.O_3) {
                    expandedRestartableCard.l(nodeFactory)
                } else {
                    expandedRestartableCard.j0()
                }
                O.d_2.U(expandedRestartableCard, progressTextMeasurePolicy, x0.j.f)
                O.d_2.U(expandedRestartableCard, progressTextLocals, x0.j.e)
                if (expandedRestartableCard.O_3 || expandedRestartableCard.M() != progressTextKeyHash) {
                    Z0.c_2.x(progressTextKeyHash, expandedRestartableCard, progressTextKeyHash, setKeyHash)
                }
                O.d_2.U(expandedRestartableCard, progressTextModifier, x0.j.d)
                // Examples: 4 of 10 gives "4 of 10 pages loaded", and 10 of 10 gives "All 10 pages
                // ready". A total of -3 gives "Preparing document...".
                val showProgressText = when {
                    totalPages == -1 -> "Analyzing document structure..."
                    totalPages == 0 -> "Processing PDF pages..."
                    totalPages > 0 && loadedPages < totalPages -> "$loadedPages of $totalPages pages loaded"
                    totalPages > 0 && loadedPages >= totalPages -> "All $totalPages pages ready"
                    else -> "Preparing document..."
                }
                b3_2.b(showProgressText, null, M.k0_2.q(expandedRestartableCard).s, 0L, null, 0L, null, 0L, 0, false, 0, 0, (expandedRestartableCard.k(typographyLocal) as d3_2).l, expandedRestartableCard, 0, 0, 65530)
                // Completion requires a positive total, so -1 and 0 count as in progress. A loaded
                // count above the total, such as 8 of 7, also counts as complete.
                val isComplete = totalPages > 0 && loadedPages >= totalPages
                val isInProgress = !isComplete
                val statusContentState = x.h0_2.b(startArrangement, b_2.x, expandedRestartableCard, 48)
                val statusKeyHash = expandedRestartableCard.P_3
                val statusLocals = expandedRestartableCard.m()
                val statusModifier = a_2.c(expandedRestartableCard, baseModifier)
                expandedRestartableCard.a0()
                if (expandedRestartableCard.O_3) {
                    expandedRestartableCard.l(nodeFactory)
                } else {
                    expandedRestartableCard.j0()
                }
                O.d_2.U(expandedRestartableCard, statusContentState, x0.j.f)
                O.d_2.U(expandedRestartableCard, statusLocals, x0.j.e)
                if (expandedRestartableCard.O_3 || expandedRestartableCard.M() != statusKeyHash) {
                    Z0.c_2.x(statusKeyHash, expandedRestartableCard, statusKeyHash, setKeyHash)
                }
                O.d_2.U(expandedRestartableCard, statusModifier, x0.j.d)
                if (isInProgress) {
                    expandedRestartableCard.W(-2099797971)
                    v1_2.b(d_2.k(baseModifier, 16f), M.k0_2.q(expandedRestartableCard).a, 2f, 0L, 0, expandedRestartableCard, 390, 24)
                    expandedRestartableCard.q(false)
                } else {
                    expandedRestartableCard.W(-2099393731)
                    K0_2.a(android.support.v4.media.session.b_2.t(), "Complete", d_2.k(baseModifier, 16f), M.k0_2.q(expandedRestartableCard).a, expandedRestartableCard, 432, 0)
                    expandedRestartableCard.q(false)
                }
                expandedRestartableCard.W(-621890511)
                // The dismiss action only appears once complete. Before that, the header's cancel
                // action is the only way out.
                if (isComplete) {
                    x.b_2.b(expandedRestartableCard, d_2.o(baseModifier, 8f))
                    M.k0_2.h(
                        ViewModelActionLambda(viewModel, 2),
                        d_2.k(baseModifier, 48f),
                        false,
                        null,
                        null,
                        `ComposableSingletons$MainScreenKt`.INSTANCE.`getLambda_13$app_release`(),
                        expandedRestartableCard,
                        196656,
                        28
                    )
                }
                // The W(-621890511) group is still open here, along with three a0() containers:
                // the status row, the progress-text row and the outer column.
                D.i0_2.o(expandedRestartableCard, false, true, true, true)
                // Closes W(1519935027), which opened the expanded branch.
                expandedRestartableCard.q(false)
            }
        }
    }

    companion object {
        @JvmStatic
        fun expandIndicator(isLoadingIndicatorCollapsed: O.d0_2): Unit {
            return expandLoadingIndicatorAction(isLoadingIndicatorCollapsed)
        }

        @JvmStatic
        fun cancelLoadingFromCollapsed(viewModel: MainViewModel): Unit {
            return cancelPdfLoadingAction(viewModel)
        }

        @JvmStatic
        fun dismissLoadingProgress(viewModel: MainViewModel): Unit {
            return dismissPdfLoadingProgressAction(viewModel)
        }

        @JvmStatic
        fun collapseIndicator(isLoadingIndicatorCollapsed: O.d0_2): Unit {
            return collapseLoadingIndicatorAction(isLoadingIndicatorCollapsed)
        }

        @JvmStatic
        fun pageProgressFraction(loadedPages: Int, totalPages: Int): Float {
            return progressFractionValue(loadedPages, totalPages)
        }

        @JvmStatic
        fun cancelLoadingFromExpanded(viewModel: MainViewModel): Unit {
            return cancelPdfLoadingProgressAction(viewModel)
        }

        private fun progressFractionValue(loadedPages: Int, totalPages: Int): Float {
            return loadedPages.toFloat() / totalPages
        }

        private fun dismissPdfLoadingProgressAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.DismissPdfLoadingProgress)
        }

        private fun collapseLoadingIndicatorAction(isLoadingIndicatorCollapsed: O.d0_2) {
            MainScreenKt.`MainScreen$lambda$82`(isLoadingIndicatorCollapsed, true)
        }

        private fun cancelPdfLoadingProgressAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.CancelPdfLoading)
        }

        private fun expandLoadingIndicatorAction(isLoadingIndicatorCollapsed: O.d0_2) {
            MainScreenKt.`MainScreen$lambda$82`(isLoadingIndicatorCollapsed, false)
        }

        private fun cancelPdfLoadingAction(viewModel: MainViewModel) {
            viewModel.onAction(MainAction.CancelPdfLoading)
        }
    }
}
