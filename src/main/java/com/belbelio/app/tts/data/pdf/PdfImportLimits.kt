/*
 * Enforces PDF import size limits: a 50 MiB cap per PDF, and a 100 MiB cap on a cache directory,
 * reached by deleting the oldest files first.
 */
package com.belbelio.app.tts.data.pdf

import java.io.File
import java.nio.file.Files
import java.util.Comparator

object PdfImportLimits {
    const val MAX_PDF_BYTES: Long = 50L * 1024L * 1024L
    private const val MAX_CACHE_BYTES: Long = 100L * 1024L * 1024L

    fun requireWithinLimit(bytes: Long) {
        require(bytes <= MAX_PDF_BYTES) { "PDF exceeds the 50 MiB import limit." }
    }

    /**
     * Deletes files oldest-first by lastModified until the total is at most 100 MiB. For example,
     * 120 MiB with a 30 MiB oldest file stops at 90 MiB. Subdirectories are not counted, and a
     * failed delete leaves the total unchanged.
     */
    fun prune(directory: File) {
        val files = directory.listFiles().orEmpty()
            .filter { it.isFile }
            .sortedBy { it.lastModified() }
        var cacheBytes = files.sumOf { it.length() }
        files.forEach { file ->
            if (cacheBytes <= MAX_CACHE_BYTES) return@forEach
            val fileSize = file.length()
            if (file.delete()) {
                cacheBytes -= fileSize
            }
        }
    }

    /**
     * Returns true only if the directory is gone afterwards; any exception during the walk gives
     * false.
     */
    fun clear(directory: File): Boolean {
        if (!directory.exists()) return true
        return runCatching {
            // Reverse order deletes children before their parent directories.
            Files.walk(directory.toPath()).use { files ->
                files.sorted(Comparator.reverseOrder())
                    .forEach(Files::deleteIfExists)
            }
            !directory.exists()
        }.getOrDefault(false)
    }
}
