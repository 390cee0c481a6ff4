/*
 * Another singleton Function3 body for a RowScope slot that passes Close; $changed = 16 with a
 * skipping composer skips, while other masked values run it.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

internal object ComposableSingletonsPlaybackControls15 : Function3<RowScope, Composer?, Int, Unit> {
	override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Close", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
