package com.belbelio.app.testing

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The compose root at or inside [view], if there is one. */
fun composeRoot(view: View): ViewRootForTest? {
    if (view is ViewRootForTest) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) composeRoot(view.getChildAt(i))?.let { return it }
    return null
}

/** Every semantics node on screen: menus and dialogs are windows of their own, so each window's compose root is read. */
fun allWindowNodes(): List<SemanticsNode> = buildList {
    fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
    ReflectionHelpers.getField<List<View>>(
        ReflectionHelpers.callStaticMethod<Any>(Class.forName("android.view.WindowManagerGlobal"), "getInstance"), "mViews",
    ).toList().mapNotNull(::composeRoot).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
}

/** Runs due main-looper tasks, bounded: an open menu keeps posting frames, so idle() would not return. */
fun pumpMainLooper() {
    val looper = shadowOf(Looper.getMainLooper())
    var tasks = 0
    while (!looper.isIdle && tasks++ < 500) looper.runOneTask()
}

/** Pumps the main looper (letting background work finish) until [done] holds or 20 s pass. */
fun settleMainLooper(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 20_000
    do {
        pumpMainLooper()
        if (done()) return true
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
    return false
}
