/*
 * Fetches a page's body text and word position info by passing the URL straight to
 * WebContentRepository; callers invoke the instance like a function and receive the repository's
 * Result unchanged.
 */
package com.belbelio.app.domain.usecase

import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.domain.repository.WebContentRepository

/**
 * ウェブサイトからコンテンツを取得するユースケース
 */
class ReadWebsiteUseCase(
    private val repository: WebContentRepository
) {
    /**
     * 指定されたURLから本文書と位置情報を取得
     * @param url 対象のURL
     * @return Result<WebContent> 成功時は文書と位置情報、失敗時は例外
     */
    suspend operator fun invoke(url: String): Result<WebContent> {
        return repository.extractContentWithWordInfo(url)
    }
}
