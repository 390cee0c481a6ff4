/*
 * Holds a visibility flag and a content function and composes them on invoke, choosing the
 * receiving composable by kind.
 */
package app.tellavex

import androidx.compose.runtime.Composable
import com.belbelio.app.tts.ui.MainViewModelFunction0
import contentwrapper.ContentWrapper
import playercontrols.PlayerControlsContent

/** Composes one of two content functions with the captured flag. */
internal class ContentLambda(
    val visible: Boolean,
    val target: Function<*>,
    val kind: Int,
) {
    @Composable
    operator fun invoke() {
        // The target's type must match kind, or the cast throws ClassCastException.
        when (kind) {
            0 -> PlayerControlsContent(visible, target as MainViewModelFunction0)
            else -> ContentWrapper(visible, target as @Composable () -> Unit)
        }
    }
}
