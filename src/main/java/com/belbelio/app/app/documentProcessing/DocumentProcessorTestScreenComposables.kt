/*
 * Holds the text-field and button labels for the document processor test screen as composable
 * lambdas; the RowScope receiver lets each one be passed straight into a Button content slot.
 */
package com.belbelio.app.app.documentProcessing

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It has no RowScope receiver, which matches a text field's label slot rather than a button's
 * content.
 */
internal val textInputLabel: @Composable () -> Unit = { Text(text = "Enter text to process") }

internal val processTextButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Process Text") }

internal val selectFileButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Select File (PDF/TXT)") }

internal val previousButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Previous") }

internal val nextButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Next") }

internal val cancelProcessingButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel Processing") }
