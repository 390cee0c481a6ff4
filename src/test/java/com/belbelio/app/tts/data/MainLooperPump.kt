package com.belbelio.app.tts.data

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Lets the main looper run (engine init, Dispatchers.Main hand-offs) while background work
 * proceeds, until [done] holds or [timeoutMs] passes.
 */
fun pumpMainLooperUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
