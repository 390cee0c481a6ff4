/*
 * Carries the HTTP status code of a failed non-redirect response.
 */
package com.belbelio.app.data.repository

import java.io.IOException

internal class WebHttpStatusException(val statusCode: Int) : IOException("Web request failed with HTTP $statusCode.")
