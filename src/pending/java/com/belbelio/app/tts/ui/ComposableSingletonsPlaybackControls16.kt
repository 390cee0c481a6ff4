/*
 * A singleton Function2 body passing Chapters to b3_2.b, or skipping to the group end when mask 11
 * leaves 2 and the composer is skipping.
 */
package com.belbelio.app.tts.ui

import M.b3_2
import androidx.compose.runtime.Composer

internal object ComposableSingletonsPlaybackControls16 : Function2<Composer?, Int, Unit> {
	override fun invoke(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		b3_2.b("Chapters", null, 0L, 0L, null, 0L, null, 0L, 0, false, 0, 0, null, `$composer`, 6, 0, 131070)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
