package com.belbelio.app.tts.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.belbelio.app.testing.allWindowNodes
import com.belbelio.app.testing.settleMainLooper
import org.robolectric.Robolectric

/** Shows a screen in a ComponentActivity under Robolectric and drives it through its semantics. */
class ScreenDriver(content: @Composable () -> Unit) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent(content = content)
        idle()
    }

    /** Runs the main looper (letting background work finish) until [done] holds or 20 s pass. */
    fun idle(done: () -> Boolean = { true }): Boolean = settleMainLooper(done)

    private fun nodes(): List<SemanticsNode> = allWindowNodes()

    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    private fun find(text: String, nth: Int = 0): SemanticsNode =
        nodes().filter { text in it.texts() }.getOrNull(nth) ?: error("no node \"$text\" in ${texts()}")

    private fun <T : Function<Boolean>> action(text: String, key: androidx.compose.ui.semantics.SemanticsPropertyKey<AccessibilityAction<T>>, nth: Int = 0): T {
        var node: SemanticsNode? = find(text, nth)
        while (node != null) {
            node.config.getOrNull(key)?.action?.let { return it }
            node = node.parent
        }
        error("\"$text\" has no ${key.name}")
    }

    /** Clicks the nearest clickable node holding [text] (its own text, label or description). */
    fun click(text: String, nth: Int = 0) { action(text, SemanticsActions.OnClick, nth)(); idle() }

    /** Flips the first switch that follows [label] on screen. */
    fun toggle(label: String) {
        val all = nodes()
        val from = all.indexOfFirst { label in it.texts() }
        all.drop(from).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Types [value] into the text field labelled [label]. */
    fun type(label: String, value: String) { action(label, SemanticsActions.SetText)(AnnotatedString(value)); idle() }

    /** Moves the [nth] slider on screen to [value]. */
    fun slide(nth: Int, value: Float) {
        nodes().mapNotNull { it.config.getOrNull(SemanticsActions.SetProgress)?.action }[nth](value)
        idle()
    }
}
