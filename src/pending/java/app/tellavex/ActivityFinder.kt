package app.tellavex

import android.content.Context
import android.content.ContextWrapper
import android.view.View
import androidx.activity.x_2
import androidx.activity.y_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/** Resolves the host owner: the composition local first, then the view tree, then the
 *  context chain. */
internal object ActivityFinder {
    @JvmField
    val activityLocal = compositionLocalOf<x_2?> { null }

    @JvmStatic
    @Composable
    fun findActivity(): x_2? {
        // The view sequence ends when the step returns null. The first view that maps to a
        // non-null owner wins.
        val owner = activityLocal.current
            ?: generateSequence(LocalView.current, y_2.o as (View) -> View?)
                .mapNotNull(y_2.p as (View) -> x_2?)
                .firstOrNull()
        if (owner != null) return owner
        var context: Context? = LocalContext.current
        // Each wrapper is tested before unwrapping. The loop ends with null once the chain reaches
        // a context that is not a ContextWrapper.
        while (context is ContextWrapper) {
            if (context is x_2) return context
            context = context.baseContext
        }
        return null
    }
}
