/*
 * Exposes MainViewModel.setSleepTimer as a (Long) -> Unit that takes the duration in milliseconds.
 */
package com.belbelio.app.tts.ui

import com.belbelio.app.app.ui.MainViewModel

class SetSleepTimerFunction(private val receiver: MainViewModel) : (Long) -> Unit {
	override fun invoke(durationMillis: Long) {
		receiver.setSleepTimer(durationMillis)
	}
}
