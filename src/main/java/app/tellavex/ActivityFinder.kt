/*
 * Looks up, from inside a composable, the OnBackPressedDispatcherOwner that back handling should
 * register with, reading only composition state.
 */
package app.tellavex

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.R
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/** Resolves the host owner: the composition local first, then the view tree, then the
 *  context chain. */
internal object ActivityFinder {
    @JvmField
    val activityLocal = compositionLocalOf<OnBackPressedDispatcherOwner?> { null }

    @JvmStatic
    @Composable
    fun findActivity(): OnBackPressedDispatcherOwner? {
        // Climbs from the composition's view through its parents until a parent is not a View; the
        // first view tagged with an owner wins.
        val owner = activityLocal.current
            ?: generateSequence(LocalView.current, { view: View -> view.parent as? View })
                .mapNotNull { view -> view.getTag(R.id.view_tree_on_back_pressed_dispatcher_owner) as? OnBackPressedDispatcherOwner }
                .firstOrNull()
        if (owner != null) return owner
        var context: Context? = LocalContext.current
        // Unwraps ContextWrapper layers; a context that itself implements the owner interface is
        // returned.
        while (context is ContextWrapper) {
            if (context is OnBackPressedDispatcherOwner) return context
            context = context.baseContext
        }
        // Null when no source yields an owner.
        return null
    }
}
