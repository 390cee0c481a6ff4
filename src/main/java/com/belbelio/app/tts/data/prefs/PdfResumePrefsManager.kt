package com.belbelio.app.tts.data.prefs

import android.content.Context
import android.net.Uri
import androidx.core.content.edit
import o7.LoggerProvider

/**
 * Manages SharedPreferences for PDF resume index.
 * Provides utility functions to save, load, and clear the last known text index
 * for a given PDF URI.
 *
 * @param context The context used to access SharedPreferences.
 */
class PdfResumePrefsManager(private val context: Context) {

    /**
     * Lazy, so SharedPreferences is opened on first use rather than at construction.
     */
    private val prefs by lazy {
        context.getSharedPreferences(
            PDF_RESUME_PREFS_NAME, Context.MODE_PRIVATE
        )
    }
    companion object {
        private const val PDF_RESUME_PREFS_NAME = "pdf_resume_prefs"

        private const val PREF_KEY_PREFIX = "resume_index_pdf_"
    }

    /**
     * Generates a preference key from a PDF URI string.
     * Uses the hash of the URI string as the key suffix; returns null for an empty URI.
     */
    private fun getPreferenceKey(uri: Uri): String? {
        if (uri.toString().isEmpty())
            return null
        // String.hashCode is only 32 bits, so two URIs can collide and share one index. The same
        // PDF reached through a different URI string gets a separate entry.
        return PREF_KEY_PREFIX + uri.toString().hashCode()
    }

    /**
     * Saves the current text index for the given PDF URI.
     * @param pdfUri The URI of the PDF being read.
     * @param index The text index to save.
     */
    fun saveResumeIndex(pdfUri: Uri, index: Int) {
        val key = getPreferenceKey(pdfUri)
        if (key == null) {
            LoggerProvider.logger.warn("$pdfUri is invalid for resume")
            return
        }
        try {
            // edit() applies asynchronously by default, so disk write failures never reach this
            // catch.
            prefs.edit {
                putInt(key, index)
                LoggerProvider.logger.debug("saveResumeIndex: Saved index $index for $pdfUri with key $key")
            }
        } catch (e: Exception) {
            LoggerProvider.logger.error("saveResumeIndex: Failed to save index for $pdfUri: $e")
        }
    }

    /**
     * Loads the last saved text index for the given PDF URI.
     * @param pdfUri The URI of the PDF being loaded.
     * @return The saved text index, or 0 if not found.
     */
    fun loadResumeIndex(pdfUri: Uri): Int {
        val key = getPreferenceKey(pdfUri)
        if (key == null) {
            LoggerProvider.logger.warn("$pdfUri is invalid for resume")
            return 0
        }
        try {
            // 0 also means "never saved", so a stored 0 looks the same as no entry.
            val index = prefs.getInt(key, 0) // Default to 0
            LoggerProvider.logger.debug("loadResumeIndex: Loaded index $index for $pdfUri with key $key")
            return index
        } catch (e: Exception) {
            // Failures fall back to the start of the text instead of propagating.
            LoggerProvider.logger.error("loadResumeIndex: Failed to load index for $pdfUri: $e")
            return 0
        }
    }

    /**
     * Clears the saved resume index for the given PDF URI.
     * @param pdfUri The URI of the PDF to clear data for.
     */
    fun clearResumeIndex(pdfUri: Uri) {
        val key = getPreferenceKey(pdfUri)
        if (key == null) {
            LoggerProvider.logger.warn("$pdfUri is invalid for resume")
            return
        }
        try {
            prefs.edit {
                remove(key)
                LoggerProvider.logger.debug("clearResumeIndex: Cleared index for $pdfUri with key $key")
            }
        } catch (e: Exception) {
            LoggerProvider.logger.error("clearResumeIndex: Failed to clear index for $pdfUri: $e")
        }
    }
}
