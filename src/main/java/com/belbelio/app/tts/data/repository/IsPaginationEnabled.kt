package com.belbelio.app.tts.data.repository

/**
 * 判断分页是否已启用：pages 非空且 pageCount > 0 时为 true
 * */
suspend fun isPaginationEnabled(pages: List<String>, pageCount: Int): Boolean =
    pages.isNotEmpty() && pageCount > 0
