package com.belbelio.app.app.ui

import android.annotation.SuppressLint
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import applog.Logs
import com.belbelio.app.app.ExternalIngressGate
import com.belbelio.app.domain.importing.ImportedContentKind
import com.belbelio.app.domain.model.WebContent
import com.belbelio.app.tts.domain.model.PdfProcessingStatus
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow

@SuppressLint("UnsafeOptInUsageError")
class MainViewModel : ViewModel() {

    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
    private val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default

    private val _userInputText = MutableStateFlow<String?>(null) // Текст источника
    private val _importedContentKind = MutableStateFlow<ImportedContentKind?>(null)
    private val contentIngressGate = ExternalIngressGate()

    private val _isWebContentLoading = MutableStateFlow(false)                 // Флаг загрузки веб-контента
    private val _currentWebContent = MutableStateFlow<WebContent?>(null) // WebContent объект
    private val _processingStatus = MutableStateFlow<PdfProcessingStatus?>(null)

    private val _fullDocumentText = MutableStateFlow<String?>(null)
    private var webImportJob: Job? = null
    private var webImportGeneration: Long = 0L

    // Imports the page at [url] in the background. A newer import or a changed ingress
    // generation supersedes the running one; only the current import updates the state.
    fun loadWebContent(url: String, startSentence: Int = 0, contentGeneration: Long? = null): Job {
        Logs.tree.debug()
        webImportJob?.cancel()
        // Each call takes a new generation number; stale jobs compare against it and never touch
        // the shared state.
        val importGeneration = webImportGeneration + 1L
        webImportGeneration = importGeneration
        return viewModelScope.launch(ioDispatcher) {
            // A null contentGeneration skips the ingress check entirely.
            fun ingressIsCurrent(): Boolean =
                contentGeneration == null || contentIngressGate.isCurrent(contentGeneration)

            // Checked again after the switch to Main, since the ingress generation can change
            // while waiting.
            if (!ingressIsCurrent()) return@launch
            _isWebContentLoading.value = true
            withContext(Dispatchers.Main) {
                if (ingressIsCurrent()) {
                    _currentWebContent.value = null
                }
            }
            if (!ingressIsCurrent()) return@launch
            var hasImportedText = false
            var wasCancelled = false
            var webTextContent: String? = null
            var fullDocumentText: String? = null
            var importedContentKind = ImportedContentKind.PLAIN_TEXT
            var pageTitle: String? = null
            try {
                Logs.tree.debug()

                // Загрузка веб-страницы (с таймаутом 20 секунд)
                val webContentResult2 = withTimeout(20_000) { // 20 seconds timeout
                    fetchWebContent(url)
                }

                // Cancelling is cooperative, so a superseded job can still get here after the
                // fetch; throwing sends it through the cancellation path, which leaves the state
                // alone because it is no longer current.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) {
                    throw CancellationException("Website import superseded")
                }

                if (webContentResult2.isSuccess) {
                    val webContentResult = webContentResult2.getOrNull()
                    pageTitle = webContentResult?.title
                    val plainText = webContentResult?.plainTextContent ?: ""
                    val (detectedKind, fullTextForHighlighting) = withContext(defaultDispatcher) {
                        ImportedContentKind.PLAIN_TEXT to plainText.trim()
                    }

                    // Whitespace-only pages count as empty; the trimmed text is used for
                    // highlighting while the untrimmed text becomes the source text.
                    if (!fullTextForHighlighting.isBlank()) {
                        Logs.tree.debug(fullTextForHighlighting.length)
                        _currentWebContent.value = webContentResult
                        webTextContent = plainText
                        fullDocumentText = fullTextForHighlighting
                        importedContentKind = detectedKind
                        hasImportedText = true
                    } else {
                        Logs.tree.warn()
                        withContext(Dispatchers.Main) {
                            _currentWebContent.value = null
                        }
                        _fullDocumentText.value = ""
                    }
                } else {
                    val error = webContentResult2.exceptionOrNull()
                    Logs.tree.error(error?.javaClass?.simpleName ?: "unknown")
                    withContext(Dispatchers.Main) {
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                    _fullDocumentText.value = ""
                }
            } catch (e: TimeoutCancellationException) {
                Logs.tree.warn()
                if (importGeneration == webImportGeneration && ingressIsCurrent()) {
                    _processingStatus.value = PdfProcessingStatus.ERROR
                    withContext(Dispatchers.Main) {
                        _currentWebContent.value = null
                    }
                }
            } catch (e: CancellationException) {
                Logs.tree.info()
                wasCancelled = true
                if (importGeneration == webImportGeneration && ingressIsCurrent()) {
                    _processingStatus.value = PdfProcessingStatus.CANCELLED
                }
                // Rethrown so the coroutine still completes as cancelled.
                throw e
            }  catch (e: Exception) {
                Logs.tree.error(e.javaClass.simpleName)
                // A superseded import ends silently; the newer one owns the status.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) return@launch
                withContext(Dispatchers.Main) {
                    _processingStatus.value =
                        PdfProcessingStatus.ERROR
                }
                _fullDocumentText.value = ""
            } finally {
                // Only the current import clears the loading flag or publishes results; a
                // superseded one leaves both to its successor.
                if (importGeneration != webImportGeneration || !ingressIsCurrent()) {
                    Logs.tree.debug()
                } else {
                    _isWebContentLoading.value = false
                    Logs.tree.debug()
                    val importedText = fullDocumentText
                    if (hasImportedText && importedText != null) {
                        Logs.tree.debug()
                        // Sentences are counted only when a start other than the first is asked
                        // for.
                        val sentenceCount = if (startSentence > 0) {
                            withContext(defaultDispatcher) {
                                // Splits after '.', '!' or '?' followed by whitespace, so "Hi.
                                // There! Ok" counts 3.
                                importedText.split(Regex("(?<=[.!?])\\s+")).count { it.isNotBlank() }
                            }
                        } else {
                            0
                        }

                        // Now update the UI with the result
                        _importedContentKind.value = importedContentKind
                        _userInputText.value = webTextContent ?: ""
                        _fullDocumentText.value = importedText
                        updateSentenceTimingsFromText(importedText)
                        withContext(Dispatchers.Main) {
                            playPreparedContent(
                                text = importedText,
                                title = pageTitle,
                                startSentenceIndex = startSentence.takeIf { it in 1 until sentenceCount },
                                contentKind = importedContentKind,
                                sourceText = webTextContent,
                            )
                        }
                    } else if (!hasImportedText && !wasCancelled) {
                        Logs.tree.warn()
                        _processingStatus.value = PdfProcessingStatus.ERROR
                    }
                }
            }
        }.also { webImportJob = it }
    }

}
