package com.belbelio.app.tts.data.repository

/**
 * 判断下一页是否可用：当前页 < 总页数时为 true
 * */
suspend fun isNextPageAvailable(currentPage: Int, totalPages: Int): Boolean =
    currentPage < totalPages
