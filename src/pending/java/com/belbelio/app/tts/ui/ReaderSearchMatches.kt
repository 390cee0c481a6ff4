/*
 * Returns findTextMatches ranges for the query the search state holds at call time.
 */
package com.belbelio.app.tts.ui

import O.d0_2

suspend fun findSearchMatches(
    text: String,
    searchQueryState: d0_2<String>,
): List<IntRange> =
    findTextMatches(text, searchQueryState.value)
