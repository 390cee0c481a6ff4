/*
 * Groups the queue screen's title and back icon as lambda fields.
 */
package com.belbelio.app.tts.ui

import androidx.compose.runtime.Composable

internal object QueueScreenLambdas {
    /**
     * Wraps the invoke call in a new lambda instead of storing the object.
     */
    internal val lambda1: @Composable () -> Unit = { QueueScreenTitle.invoke() }
    internal val lambda2: @Composable () -> Unit = { QueueBackIcon.invoke() }
}
