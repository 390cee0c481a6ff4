package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belbelio.app.tts.data.audio.Mp3AudioManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import logging.AppLog

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel(application: Application) : ViewModel() {

    /**
     * With one spare buffer slot, a single pending picker request does not suspend the emitter;
     * with no collector, the event is dropped.
     */
    private val _openMp3PickerEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /** Manages MP3 playback. */
    internal val mP3Manager: Mp3AudioManager = Mp3AudioManager(application)

    // ---------------------------------------------------------------------------
    // Media pair mode handlers
    // ---------------------------------------------------------------------------

    internal fun handleSeekMp3(positionMs: Long) {
        AppLog.debug()
        // Seek failures are only logged, so callers never see them.
        try {
            mP3Manager.seekTo(positionMs)
        } catch (e: Exception) { AppLog.error() }
    }

    internal fun handleSelectMediaPair() {
        AppLog.debug()
        // Main.immediate skips redispatch when already on the main thread.
        viewModelScope.launch(Dispatchers.Main.immediate) {
            viewModelScope
            AppLog.debug()
            try {
                _openMp3PickerEvent.emit(Unit)
                AppLog.debug()
            } catch (e: Exception) { AppLog.error() }
        }
    }

}
