/*
 * Renders a composable in a ComponentActivity built by Robolectric and reads back what it shows.
 * The main looper is idled three times so composition and layout can settle, then the unmerged
 * semantics tree is walked depth-first from the compose root, collecting each Text value in tree
 * order. Content descriptions and editable text are not collected, and a missing compose view
 * fails with an error.
 */
package com.belbelio.app.tts.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.belbelio.app.testing.composeRoot
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Shows [content] in a ComponentActivity under Robolectric and returns the texts on screen. */
fun composeTexts(content: @Composable () -> Unit): List<String> {
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    activity.setContent(content = content)
    repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    val root = composeRoot(activity.window.decorView) ?: error("no compose view")
    val texts = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    return texts
}
