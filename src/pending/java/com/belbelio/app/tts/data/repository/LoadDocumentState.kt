/*
 * Restores a document's state from the cache by delegating straight to restoreStateFromCache.
 */
package com.belbelio.app.tts.data.repository

import android.net.Uri

/**
 * 通过 loadDocumentState 扩展函数调用 restoreStateFromCache 从缓存恢复文档状态
 * */
suspend fun DocumentRepositoryImpl.loadDocumentState(uri: Uri, cacheKey: String, fileName: String) {
    restoreStateFromCache(uri, cacheKey, fileName)
}
