/*
 * Shows a confirmation dialog that builds a diagnostics report and hands it to a sender only when
 * the user presses Send. The user's note and the choice to include recorded text are held in
 * Compose state. On Send, both are copied and the report is built on the IO dispatcher. The report
 * and note then go to AnonymousDiagnosticsSender, which returns either the delivery route or a
 * failure. The running send is kept as a Job, so dismissing the dialog can cancel it.
 */
package com.belbelio.app.tts.ui

import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belbelio.app.diagnostics.AnonymousDiagnosticsSender
import com.belbelio.app.diagnostics.DiagnosticsRoute
import com.belbelio.app.diagnostics.VocaDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog that asks for explicit confirmation before an encrypted
 * diagnostics report is built and sent. Leaving the dialog cancels a send
 * that is still running.
 */
@Composable
fun AnonymousDiagnosticsDialog(
    hasCapturedSource: Boolean,
    engine: String?,
    voice: String?,
    onDismiss: () -> Unit
) {
    // The context is read during composition so the Toasts shown later from the coroutine can use
    // it.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sender is remembered, so recomposition reuses one instance while the dialog stays in
    // composition.
    val sender = remember { AnonymousDiagnosticsSender() }
    var message by remember { mutableStateOf("") }
    // The flag starts false each time the dialog enters composition, and resetAndDismiss clears it
    // again before closing.
    var includeSource by remember { mutableStateOf(false) } // never carried over
    var sending by remember { mutableStateOf(false) }
    // This keeps the launched send so that cancelAndDismiss can reach it; the coroutine's finally
    // block clears it once the send ends.
    var sendJob by remember { mutableStateOf<Job?>(null) }

    // This clears the note and the source choice before telling the caller to close. It is used
    // directly only after a successful send.
    fun resetAndDismiss() {
        includeSource = false
        message = ""
        onDismiss()
    }

    // The job is cancelled before the state is reset and the dialog is closed. A send still in
    // flight is then stopped rather than left running after the dialog is gone.
    fun cancelAndDismiss() {
        sendJob?.cancel()
        sendJob = null
        resetAndDismiss()
    }

    // A back press or tap outside takes the same cancelling path as the Cancel button.
    AlertDialog(
        onDismissRequest = ::cancelAndDismiss,
        title = { Text("Send encrypted diagnostics") },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    text = "Nothing is sent until you confirm. A short report " +
                        "travels as one end-to-end encrypted message to Voca's " +
                        "project identity. A long one is encrypted on this " +
                        "device first and only the ciphertext is uploaded, " +
                        "with its link and key inside that same message. " +
                        "Keep this screen open while sending; leaving it " +
                        "cancels the attempt."
                )
                Text(
                    text = "It contains the Voca build, your Android version, " +
                        "the speech engine and voice in use, and timing and " +
                        "playback measurements. No device name, no account, " +
                        "no contacts, no file names.",
                    style = MaterialTheme.typography.bodySmall
                )
                // The opt-in row appears only when source text was captured; the Send handler also
                // checks hasCapturedSource again.
                if (hasCapturedSource) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Disabling the box while sending keeps the choice fixed once it has been
                        // read for the report.
                        Checkbox(
                            checked = includeSource,
                            onCheckedChange = { includeSource = it },
                            enabled = !sending
                        )
                        Text(
                            "Also send the recorded document text",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // When the box is ticked, the warning switches to the theme's error color, so
                    // the choice is visible before sending.
                    Text(
                        text = if (includeSource) {
                            "Sentences from what you were reading WILL be " +
                                "in this report."
                        } else {
                            "Recorded sentences stay on the device. This " +
                                "box is unticked every time this dialog opens."
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = if (includeSource) {
                            MaterialTheme.colorScheme.error
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                    )
                }
                Text(
                    text = "Each report uses a fresh key instead of your Nostr " +
                        "account. Report content or timing could still " +
                        "identify you; this is not network anonymity. The " +
                        "relays, and any upload host, see your network " +
                        "address and the time you sent. An uploaded file may " +
                        "stay on that public host, encrypted, after it is " +
                        "read. Large reports use blossom.jumble.social for " +
                        "the encrypted file.",
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(2000) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending,
                    label = { Text("Optional note") },
                    supportingText = { Text("Do not include names or documents.") },
                    maxLines = 5,
                    minLines = 2
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = !sending,
                onClick = {
                    sending = true
                    // The source text is only included when it was captured
                    // and the box is ticked at the moment Send is pressed.
                    val approvedSource = hasCapturedSource && includeSource
                    val approvedMessage = message
                    sendJob = scope.launch {
                        // The finally block runs on success, failure and cancellation, so the
                        // controls never stay stuck in the sending state.
                        try {
                            // The report is built off the main thread. The coroutine then resumes
                            // in the composition's scope to call the sender and show Toasts.
                            val report = withContext(Dispatchers.IO) {
                                diagnosticsReport(
                                    includeSource = approvedSource,
                                    engine = engine,
                                    voice = voice
                                )
                            }
                            // The result carries either the route the report took or the exception
                            // that stopped it.
                            val sendResult = sender.send(report, approvedMessage)
                            sendResult
                                .onSuccess { route ->
                                    Toast.makeText(
                                        context,
                                        when (route) {
                                            // The route picks the confirmation text, telling a
                                            // single message apart from an upload whose key was
                                            // sent separately.
                                            DiagnosticsRoute.DIRECT_MESSAGE -> {
                                                "Report sent as one encrypted message"
                                            }
                                            DiagnosticsRoute.ENCRYPTED_UPLOAD -> {
                                                "Encrypted report uploaded and its key sent"
                                            }
                                        },
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Only success closes the dialog. After a failure the note and
                                    // choice stay in place, so the user can try again.
                                    resetAndDismiss()
                                }
                                .onFailure {
                                    // Every failure is shown, never silent.
                                    Toast.makeText(
                                        context,
                                        it.message ?: "Could not send the report",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                        } finally {
                            // Clearing the job here means a later cancelAndDismiss has nothing
                            // left to cancel.
                            sending = false
                            sendJob = null
                        }
                    }
                }
            ) {
                // While a send runs, the label changes to show progress and the button stays
                // disabled.
                Text(if (sending) "Sending…" else "Encrypt & send")
            }
        },
        dismissButton = {
            TextButton(onClick = ::cancelAndDismiss) { Text("Cancel") }
        }
    )
}

/**
 * Builds the report header as ordered key/value pairs and passes it, together with the source
 * flag, to VocaDiagnostics.export. A null engine becomes "not captured" and a null voice becomes
 * "system default". The SDK level is sent as a string, so API level 34 becomes "34". The pairs
 * keep the order they are written in, because mapOf preserves insertion order and toList follows
 * it.
 */
fun diagnosticsReport(
    includeSource: Boolean = false,
    engine: String? = null,
    voice: String? = null
): String = VocaDiagnostics.export(
    mapOf(
        "app" to "1.4.2 (79)",
        "android" to Build.VERSION.SDK_INT.toString(),
        "engine" to (engine ?: "not captured"),
        "voice" to (voice ?: "system default")
    ).toList(),
    includeSource
)
