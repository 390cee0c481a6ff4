/*
 * Stores cached text for one page in the repository's page list, growing the list with empty
 * entries when needed.
 */
package com.belbelio.app.tts.data.repository

import d2.e_2

private fun DocumentRepositoryImpl.loadPageFromCache(pageNumber: Int, cachedPageText: String) {
    val currentPagesList = _pages.value.toMutableList()
    // Page numbers start at 1, so page 3 maps to index 2, and a one-page list gets two empty
    // strings appended.
    val targetIndex = pageNumber - 1

    // Ensure list is large enough
    while (currentPagesList.size <= targetIndex) {
        currentPagesList.add("")
    }

    val currentText = currentPagesList.getOrNull(targetIndex)
    if (currentText != cachedPageText) {
        currentPagesList[targetIndex] = cachedPageText
        _pages.value = currentPagesList
        e_2.q()
    } else {
        e_2.q()
    }
}
