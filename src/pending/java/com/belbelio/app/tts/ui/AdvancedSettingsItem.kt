/*
 * Builds the Advanced settings card and the handlers behind its controls. Each switch handler
 * writes the new value to three places in order: the Compose state that drives the checked mark,
 * the stored UserPreferences field, and the VocaDiagnostics object. The export and report rows
 * appear only while diagnostics are on, and the text export only while text recording is also on.
 * The report action sends nothing itself; it only sets capturedSource and sendDiagnosticsDialog.
 */
package com.belbelio.app.tts.ui

import android.content.Context
import android.os.SystemClock
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.belbelio.app.diagnostics.VocaDiagnostics
import com.belbelio.app.tts.data.prefs.UserPreferences

/**
 * Setting the state first moves the switch on the next recomposition, and the preference write
 * keeps the choice across restarts.
 */
private fun onShowTimingToggled(preferences: UserPreferences, showTimingSource: MutableState<Boolean>, enabled: Boolean) {
    showTimingSource.value = enabled
    preferences.showTimingSource = enabled
}

/**
 * Each switch-on calls start with SystemClock.elapsedRealtime(), a monotonic clock that keeps
 * counting through sleep. Switching off only clears the two flags and calls nothing else.
 */
private fun onDiagnosticsToggled(
    preferences: UserPreferences,
    diagnosticsEnabled: MutableState<Boolean>,
    enabled: Boolean,
) {
    diagnosticsEnabled.value = enabled
    preferences.diagnosticsEnabled = enabled
    VocaDiagnostics.enabled = enabled
    if (enabled) VocaDiagnostics.start(SystemClock.elapsedRealtime())
}

private fun onIncludeTextToggled(
    preferences: UserPreferences,
    diagnosticsIncludeText: MutableState<Boolean>,
    enabled: Boolean,
) {
    diagnosticsIncludeText.value = enabled
    preferences.diagnosticsIncludeText = enabled
    VocaDiagnostics.includeText = enabled
    // Only switching off discards text already captured. Switching on just sets the flag.
    if (!enabled) VocaDiagnostics.forgetCapturedSource()
}

/**
 * The two export handlers differ only in the includeText flag passed to shareDiagnosticsLog.
 */
private fun onExportLogRequested(context: Context) {
    shareDiagnosticsLog(context, includeText = false)
}

private fun onExportTextLogRequested(context: Context) {
    shareDiagnosticsLog(context, includeText = true)
}

/**
 * Takes a snapshot of whether source text is held now, before raising the dialog flag, so the
 * dialog gets the value from the moment of the tap.
 */
private fun onSendDebugReportRequested(capturedSource: MutableState<Boolean>, sendDiagnosticsDialog: MutableState<Boolean>) {
    capturedSource.value = VocaDiagnostics.hasCapturedSource()
    sendDiagnosticsDialog.value = true
}

/**
 * The "Advanced" settings card: timing-source display, diagnostics recording and the export and
 * send actions, which only appear while diagnostics are recorded.
 */
@Composable
internal fun LazyItemScope.AdvancedSettingsItem(preferences: UserPreferences, showTimingSource: MutableState<Boolean>, diagnosticsEnabled: MutableState<Boolean>, diagnosticsIncludeText: MutableState<Boolean>, context: Context, capturedSource: MutableState<Boolean>, sendDiagnosticsDialog: MutableState<Boolean>) {
    SettingsSection("Advanced") {
        SettingsSwitch(
            title = "Show timing source",
            checked = showTimingSource.value,
            description = "Debug aid: shows next to the time-left readout whether the word " +
                "highlight is driven by exact engine timing, measured audio, or an estimate.",
            onCheckedChange = { enabled -> onShowTimingToggled(preferences, showTimingSource, enabled) },
        )

        SettingsSwitch(
            title = "Record diagnostics",
            checked = diagnosticsEnabled.value,
            description = "Records why the word highlight and the widget behave the way they do - " +
                "lanes, timings and the reason a highlight was withheld. Document text is omitted " +
                "unless you separately opt in. Nothing is written to storage until you share it below.",
            onCheckedChange = { enabled -> onDiagnosticsToggled(preferences, diagnosticsEnabled, enabled) },
        )

        // Hiding these rows does not reset diagnosticsIncludeText, so its stored value comes back
        // when recording is switched on again.
        if (diagnosticsEnabled.value) {

            SettingsSwitch(
                title = "Record document text (testing)",
                checked = diagnosticsIncludeText.value,
                description = "Records the sentences being read, so a log can show WHICH text " +
                    "misbehaved. Recording is not sending: an export or a report leaves it out " +
                    "unless you ask for it there too. Switching this off forgets what was already recorded.",
                onCheckedChange = { enabled -> onIncludeTextToggled(preferences, diagnosticsIncludeText, enabled) },
            )

            SettingsAction(
                title = "Export diagnostics log",
                actionLabel = "Export",
                onClick = { onExportLogRequested(context) },
            )

            // This row is tinted with the theme's error colour.
            if (diagnosticsIncludeText.value) {
                SettingsAction(
                    title = "Export log with document text",
                    actionLabel = "Export",
                    danger = MaterialTheme.colorScheme.error,
                    onClick = { onExportTextLogRequested(context) },
                )
            }

            // The click lambda is remembered without keys, so it keeps the two state objects from
            // the first composition.
            SettingsAction(
                title = "Send debug report to Voca",
                actionLabel = "Send",
                onClick = remember { { onSendDebugReportRequested(capturedSource, sendDiagnosticsDialog) } },
            )
        }
    }
}
