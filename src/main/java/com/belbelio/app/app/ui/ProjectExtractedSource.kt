/*
 * Hands an extracted source string to projectWebArticle as a web article.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.projectExtractedSource(extractedSource: String) =
    projectWebArticle(extractedSource)
