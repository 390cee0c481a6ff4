/*
 * Pairs a possibly null value with whether any attempt was reachable.
 */
package com.belbelio.app.data.reader

internal data class FirstAvailableResult<T>(val value: T?, val hadReachableAttempt: Boolean)
