package com.belbelio.app.tts.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Shows a screen in a ComponentActivity under Robolectric and drives it through its semantics. */
class ScreenDriver(content: @Composable () -> Unit) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent(content = content)
        idle()
    }

    /** Runs the main looper (letting background work finish) until [done] holds or 5 s pass. */
    fun idle(done: () -> Boolean = { true }): Boolean {
        val end = System.currentTimeMillis() + 20_000
        do {
            // Bounded, so a task that keeps posting itself (a playing session) cannot hold the test.
            val looper = shadowOf(Looper.getMainLooper())
            var tasks = 0
            while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
            if (done()) return true
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
        return false
    }

    private fun nodes(): List<SemanticsNode> {
        // Dialogs and menus are windows of their own, so every window's compose root is read.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        views.filterIsInstance<View>().mapNotNull(::findRoot).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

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

    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }
}
