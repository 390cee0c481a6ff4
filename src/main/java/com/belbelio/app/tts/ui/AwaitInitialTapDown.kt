/*
 * Waits for the first pointer down in the Initial pass, which runs parent to child, and accepts it
 * even when already consumed.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

internal suspend fun AwaitPointerEventScope.awaitInitialTapDown(): PointerInputChange =
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
