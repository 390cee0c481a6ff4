/*
 * Turns the MP3 save and generation states into one snackbar message and also shows a toast after
 * a successful save. Save state is checked first, so a successful save with a generation Error
 * still reports the saved message. When there is no message, a() is called on the current snackbar
 * data, if any.
 */
package com.belbelio.app.tts.ui

import M.n2_2
import M.q2_2
import android.content.Context
import android.widget.Toast
import com.belbelio.app.tts.domain.model.FileSaveProgress
import com.belbelio.app.tts.domain.model.Mp3GenerationProgress
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

suspend fun showSaveStatus(
    saveState: FileSaveProgress,
    genState: Mp3GenerationProgress,
    context: Context,
    snackbarHostState: q2_2,
) {
    val message = when {
        saveState is FileSaveProgress.InProgress -> "Saving MP3..."
        saveState is FileSaveProgress.Success -> {
            Toast.makeText(context, "MP3 Saved Successfully!", Toast.LENGTH_SHORT).show()
            "MP3 Ready! Saved to Downloads/VocaAppAudio."
        }

        saveState is FileSaveProgress.Error -> "Error saving MP3: ${saveState.message}"
        // A generation that is still running gives no message, which sends control to the else
        // branch below.
        genState is Mp3GenerationProgress.InProgress -> null
        genState is Mp3GenerationProgress.Error -> "Error generating MP3: ${genState.message}"
        genState is Mp3GenerationProgress.Cancelled -> "MP3 Generation Cancelled."
        else -> null
    }
    when {
        message != null -> {
            // Duration code handed to the snackbar host for each status
            val duration = when {
                saveState is FileSaveProgress.InProgress -> 3
                saveState is FileSaveProgress.Success || saveState is FileSaveProgress.Error -> 2
                genState is Mp3GenerationProgress.Error -> 2
                else -> 1
            }
            // The continuation goes straight to q2_2.b, so this call suspends until q2_2.b resumes
            // it or returns a result directly.
            suspendCoroutineUninterceptedOrReturn<Any?> { continuation ->
                q2_2.b(snackbarHostState, message, duration, continuation)
            }
        }

        else -> {
            val currentSnackbarData: n2_2? = snackbarHostState.b.value
            currentSnackbarData?.a()
        }
    }
}
