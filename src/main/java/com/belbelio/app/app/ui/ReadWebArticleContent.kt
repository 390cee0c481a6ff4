/*
 * Fetches a page, throwing the use case's failure instead of returning it.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.model.WebContent

suspend fun MainViewModel.readWebArticleContent(url: String): WebContent = readWebsiteUseCase(url).getOrThrow()
