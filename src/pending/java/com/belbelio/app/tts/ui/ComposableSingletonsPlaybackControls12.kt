/*
 * A singleton Function2 body that calls K0_2.a with the value of l_2.w() and the text Find in
 * current item, unless the flags under mask 11 equal 2 while skipping.
 */
package com.belbelio.app.tts.ui

import M.K0_2
import U5.l_2
import androidx.compose.runtime.Composer

internal object ComposableSingletonsPlaybackControls12 : Function2<Composer?, Int, Unit> {
	override fun invoke(`$composer`: Composer?, `$changed`: Int): Unit {
		if (`$changed` and 11 != 2 || !`$composer`!!.skipping) {
		K0_2.a(l_2.w(), "Find in current item", null, 0L, `$composer`, 48, 12)
	} else {
		`$composer`!!.skipToGroupEnd()
	}
	return Unit
	}
}
