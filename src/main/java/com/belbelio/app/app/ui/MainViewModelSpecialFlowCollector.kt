/*
 * Turns each upstream page list into a readable page count and forwards it downstream.
 */
package com.belbelio.app.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialFlowCollector(
    private val collector: FlowCollector<Int>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Every upstream value must be a List<String>, or the cast fails.
        val safeValue = contiguousReadablePageCount(value as List<String>)
        collector.emit(safeValue)
    }
}
