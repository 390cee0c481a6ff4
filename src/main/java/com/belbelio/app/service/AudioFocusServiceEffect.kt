/*
 * Pairs a focus action with whether the service retains its focus request.
 */
package com.belbelio.app.service

data class AudioFocusServiceEffect(
    val action: FocusAction,
    val retainFocusRequest: Boolean,
)
