/*
 * Projects a fetched web article from its plain-text content only.
 */
package com.belbelio.app.app.ui

import com.belbelio.app.domain.model.WebContent

suspend fun MainViewModel.projectWebArticleContent(article: WebContent) = projectWebArticle(article.plainTextContent)
