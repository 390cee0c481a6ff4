/*
 * Adapts a menu composable that expects a close callback into plain ColumnScope content. It passes
 * the column scope through and supplies a remembered callback that sets the shared open flag to
 * false.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class BottomBarMenuButtonMenu(
    private val menu: @Composable (ColumnScope.((() -> Unit)) -> Unit),
    private val openState: MutableState<Boolean>,
) : @Composable (ColumnScope.() -> Unit) {
    @Composable
    override operator fun invoke(scope: ColumnScope) {
        val onClose = remember { { closeMenu(openState) } }
        menu(scope, onClose)
    }

    companion object {
        private fun closeMenu(open: MutableState<Boolean>) {
            open.value = false
        }
    }
}
