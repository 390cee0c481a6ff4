/*
 * Adapts an untyped upstream flow into a flow of page counts by wrapping each downstream
 * collector.
 */
package com.belbelio.app.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * ページ一覧を、連続して読めるページ数へ変換する Flow。
 */
class MainViewModelSpecialFlow(
    private val upstream: Flow<*>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        // Each collect call subscribes to upstream anew.
        upstream.collect(MainViewModelSpecialFlowCollector(collector))
    }
}
