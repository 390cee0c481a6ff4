/*
 * Gives the URL to the view model's website-reading use case.
 */
package com.belbelio.app.app.ui

internal suspend fun MainViewModel.readWebsite(url: String) = readWebsiteUseCase(url)
