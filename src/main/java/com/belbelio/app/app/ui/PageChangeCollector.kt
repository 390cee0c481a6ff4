package com.belbelio.app.app.ui

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine

/**
 * Once the collected flag turns true, reacts to every page text / page number pair
 * with a [PageChangeHandler].
 */
internal class PageChangeCollector(private val viewModel: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Starts at -1 so no real page matches it; the handler shares this holder across
            // emissions to tell new pages from re-emissions.
            val lastPageNumber = Ref.IntRef().apply { element = -1 }

            // Pair each page text with its page number
            val currentPageFlow = viewModel.currentPageText
            val currentPageNumberFlow = viewModel.currentPageNumber

            // collectLatest cancels a handler still running when a newer text/page pair arrives.
            combine(currentPageFlow, currentPageNumberFlow) { text, pageNumber -> text to pageNumber }
                .collectLatest(PageChangeHandler(viewModel, lastPageNumber)::invoke)
        }
    }
}
