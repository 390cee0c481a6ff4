/*
 * Loads a page via loadPageFromCache and clears the cache-loading flag afterward, even when
 * loading throws.
 */
package com.belbelio.app.tts.data.repository

/**
 * 通过 loadCurrentPageText 扩展函数加载当前页文本，并在 finally 块中重置加载状态
 * */
suspend fun DocumentRepositoryImpl.loadCurrentPageText(cacheKey: String, pageNum: Int) {
    try {
        loadPageFromCache(cacheKey, pageNum)
    } finally {
        _isLoadingFromCache.value = false
    }
}
