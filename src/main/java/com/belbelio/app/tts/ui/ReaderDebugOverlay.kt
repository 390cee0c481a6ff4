/*
 * Process-wide debug switch; @Volatile makes a write on one thread visible to reads on others.
 */
package com.belbelio.app.tts.ui

object ReaderDebugOverlay {
    @Volatile
    var showLayoutEdges: Boolean = false
}
