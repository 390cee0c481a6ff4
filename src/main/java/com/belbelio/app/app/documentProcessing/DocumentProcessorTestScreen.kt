/*
 * Shows a form that sends typed text, or a picked PDF or plain-text file, to
 * DocumentProcessorTestViewModel, and renders that view model's state. While it loads, a progress
 * bar and a cancel button appear; the progress message, any error and the resulting pages follow,
 * one page at a time. The composable owns only the typed text. The progress, page index, content
 * and loading flag come from the view model, and the paging buttons call back into it.
 */
package com.belbelio.app.app.documentProcessing

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * A test screen for the document pipeline: typed text or a picked PDF/TXT file goes through
 * ProcessDocumentUseCase, and the resulting pages are shown one at a time.
 */
@Composable
fun DocumentProcessorTestScreen(viewModel: DocumentProcessorTestViewModel = viewModel()) {
    val context = LocalContext.current
    // Kept with remember only, so the typed text is lost when the activity is recreated.
    val text = remember { mutableStateOf("") }
    // progressInfo holds the fraction done and a message; currentPage is the 0-based index into
    // the pages.
    val progressInfo = viewModel.progressInfo.collectAsState()
    val currentPage = viewModel.currentPage.collectAsState()
    val content = viewModel.documentContent.value
    val isLoading = viewModel.isLoading.value
    // A cancelled picker returns null, which starts nothing.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { handleSelectedDocument(context, viewModel, it) }
    }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextField(
            value = text.value,
            onValueChange = { text.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = textInputLabel,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both inputs are disabled while loading, so this screen starts no second run before
            // the current one ends or is cancelled.
            Button(onClick = { submitText(viewModel, text) }, enabled = !isLoading, content = processTextButtonLabel)
            Button(onClick = { openFilePicker(launcher) }, enabled = !isLoading, content = selectFileButtonLabel)
        }
        if (isLoading) {
            // The lambda reads the fraction when the bar draws, so progress updates need not
            // recompose the whole column.
            LinearProgressIndicator(progress = { progressFraction(progressInfo) }, modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = { cancelProcessing(viewModel) }, content = cancelProcessingButtonLabel)
        }
        // The message stays visible after loading ends.
        Text(progressInfo.value.second)
        if (content != null) {
            content.errorMessage?.let { Text(it) }
            if (content.pages.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Example: with 3 pages and currentPage 2 the label reads "Page 3 of 3".
                    // Previous is enabled, and Next is disabled because 2 is not below 2.
                    Button(onClick = { viewModel.previousPage() }, enabled = currentPage.value > 0, content = previousButtonLabel)
                    Text("Page ${currentPage.value + 1} of ${content.pages.size}", modifier = Modifier.padding(top = 12.dp))
                    Button(
                        onClick = { viewModel.nextPage() },
                        enabled = currentPage.value < content.pages.size - 1,
                        content = nextButtonLabel,
                    )
                }
                // getOrElse shows an empty page when the index lies outside the current pages.
                Text(content.pages.getOrElse(currentPage.value) { "" })
            }
        }
    }
}

private fun progressFraction(state: State<Pair<Float, String>>): Float = state.value.first

private fun submitText(viewModel: DocumentProcessorTestViewModel, text: MutableState<String>) {
    viewModel.processText(text.value)
}

private fun openFilePicker(launcher: ActivityResultLauncher<Array<String>>) {
    // The picker offers only PDF and plain text.
    launcher.launch(arrayOf("application/pdf", "text/plain"))
}

private fun cancelProcessing(viewModel: DocumentProcessorTestViewModel) {
    viewModel.cancelProcessing()
}

/** The picked document is processed with the type its provider reports. */
internal fun handleSelectedDocument(context: Context, viewModel: DocumentProcessorTestViewModel, uri: Uri) {
    // getType returns null when the provider reports no type; that null is passed on as is.
    viewModel.processDocument(uri, context.contentResolver.getType(uri))
}
