/*
 * Shows a single-line, number-keyboard text field whose value lives in a MutableState owned by the
 * caller. Every edit goes through the companion filter instead of writing the raw text back, so
 * the field only ever shows what the filter stored.
 */
package com.belbelio.app.tts.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType

/**
 * Digits-only minutes text field. [setCustomMinutesFromText] strips non-digits and caps
 * the value at 4 characters.
 */
internal class CustomMinutesField(private val customMinutes: MutableState<String>) {
    @Composable
    operator fun invoke() {
        val customMinutesValue by customMinutes
        TextField(
            value = customMinutesValue,
            onValueChange = { raw -> setCustomMinutesFromText(customMinutes, raw) },
            label = { Text("Minutes") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
    }

    companion object {
        /**
         * Strip out any non-digit characters and cap at 4 digits before storing.
         */
        fun setCustomMinutesFromText(customMinutes: MutableState<String>, raw: String) {
            // isDigit accepts any Unicode decimal digit, not only 0 to 9, so non-ASCII digits also
            // pass the filter.
            val digits = buildString { raw.forEach { if (it.isDigit()) append(it) } }
            // Input is cut short, not rejected: pasting "1a2b345" keeps "12345" and stores "1234",
            // while text with no digits stores an empty string.
            customMinutes.value = digits.take(4)
        }
    }
}
