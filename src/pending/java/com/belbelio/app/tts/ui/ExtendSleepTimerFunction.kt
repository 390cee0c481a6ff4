/*
 * Adapts a MainViewModel into a (Long) -> Unit that passes the millisecond amount to
 * extendSleepTimer.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

class ExtendSleepTimerFunction(private val receiver: MainViewModel) : (Long) -> Unit {
	override fun invoke(additionalMillis: Long) {
		receiver.extendSleepTimer(additionalMillis)
	}
}
