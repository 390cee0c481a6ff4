package com.belbelio.app.playback

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint

import java.io.ByteArrayOutputStream

/**
 * Voca's fallback badge: the word "VOCA" in the accent colour on black above a dimmed bar,
 * encoded as PNG. The last rendering is cached for its accent.
 */
object VocaArtwork {
    private const val SIZE = 512
    /**
     * cachedAccent is only read while cached is non-null, so a first call with accent 0 still
     * renders.
     */
    private var cachedAccent = 0
    private var cached: ByteArray? = null

    /**
     * Serialises callers so that the cached bytes and cachedAccent are always updated and read as
     * one pair.
     */
    @Synchronized
    fun badge(accent: Int): ByteArray {
        cached?.let { if (cachedAccent == accent) return it }
        val bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.BLACK)

        val letters = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            textSize = 104f
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            letterSpacing = 0.18f
        }
        val label = "VOCA"
        // The x position centres the measured text width; 280 is the baseline y.
        canvas.drawText(label, (SIZE - letters.measureText(label)) / 2f, 280f, letters)

        val bar = Paint().apply { color = dim(accent) }
        canvas.drawRect((SIZE - 160f) / 2f, 312f, (SIZE + 160f) / 2f, 320f, bar)

        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
            out.toByteArray()
        }
        // The encoded bytes are already held, so the bitmap's pixels can be freed.
        bitmap.recycle()
        cached = bytes
        cachedAccent = accent
        return bytes
    }

    // Opaque colour with each channel of the accent at a third of its value.
    private fun dim(accent: Int): Int {
        // For example, 0xFF3366 dims to 0xFF551122; the accent's own alpha is dropped.
        val r = (accent shr 16 and 0xff) / 3
        val g = (accent shr 8 and 0xff) / 3
        val b = (accent and 0xff) / 3
        return 0xff000000.toInt() or (r shl 16) or (g shl 8) or b
    }
}
