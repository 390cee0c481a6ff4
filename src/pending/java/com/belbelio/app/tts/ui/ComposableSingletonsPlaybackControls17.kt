/*
 * A singleton Function3 body with a RowScope receiver that passes Jump to b3_2.b, unless the flags
 * under mask 81 equal 16 while skipping.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

internal object ComposableSingletonsPlaybackControls17 : Function3<RowScope, Composer?, Int, Unit> {
	override fun invoke(`$this$TextButton`: RowScope, `$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 81 != 16 || !`$composer`!!.skipping) {
		b3_2.b("Jump", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
