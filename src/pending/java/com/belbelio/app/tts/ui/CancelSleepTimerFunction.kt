/*
 * Wraps cancelSleepTimer on a given MainViewModel as a no-argument function value.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

class CancelSleepTimerFunction(private val receiver: MainViewModel) : () -> Unit {
	override fun invoke() {
		receiver.cancelSleepTimer()
	}
}
