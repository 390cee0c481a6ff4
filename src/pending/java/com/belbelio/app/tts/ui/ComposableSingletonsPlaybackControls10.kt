/*
 * A singleton Function2 body passing Extend 15 minutes to b3_2.b; $changed = 2 with a skipping
 * composer skips to the group end instead.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import androidx.compose.runtime.Composer

internal object ComposableSingletonsPlaybackControls10 : Function2<Composer?, Int, Unit> {
	override fun invoke(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Extend 15 minutes", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
