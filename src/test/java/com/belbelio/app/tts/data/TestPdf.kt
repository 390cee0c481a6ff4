package com.belbelio.app.tts.data

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import org.robolectric.util.ReflectionHelpers

/**
 * Writes a small PDF by hand: one page per entry of [pages] (Helvetica text lines) and an outline
 * whose entries point at the given 1-based pages.
 */
fun writeTestPdf(file: File, pages: List<String>, outline: List<Pair<String, Int>> = emptyList()): File {
    val objects = mutableListOf<String>()
    fun add(body: String): Int { objects.add(body); return objects.size }
    val catalog = add("") // filled below
    val pagesObj = add("")
    val font = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
    val pageIds = pages.map { text ->
        val stream = "BT /F1 12 Tf 72 720 Td ($text) Tj ET"
        val content = add("<< /Length ${stream.length} >>\nstream\n$stream\nendstream")
        add("<< /Type /Page /Parent $pagesObj 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 $font 0 R >> >> /Contents $content 0 R >>")
    }
    objects[pagesObj - 1] = "<< /Type /Pages /Kids [${pageIds.joinToString(" ") { "$it 0 R" }}] /Count ${pages.size} >>"
    var outlines = ""
    if (outline.isNotEmpty()) {
        val root = add("")
        val first = objects.size + 1
        val itemIds = outline.indices.map { first + it }
        outline.forEachIndexed { i, (title, page) ->
            val links = (if (i > 0) " /Prev ${itemIds[i - 1]} 0 R" else "") + (if (i < outline.lastIndex) " /Next ${itemIds[i + 1]} 0 R" else "")
            add("<< /Title ($title) /Parent $root 0 R /Dest [${pageIds[page - 1]} 0 R /Fit]$links >>")
        }
        objects[root - 1] = "<< /Type /Outlines /First ${itemIds.first()} 0 R /Last ${itemIds.last()} 0 R /Count ${outline.size} >>"
        outlines = " /Outlines $root 0 R"
    }
    objects[catalog - 1] = "<< /Type /Catalog /Pages $pagesObj 0 R$outlines >>"
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { i, body ->
        val offset = out.length
        out.append("${i + 1} 0 obj\n$body\nendobj\n")
        offset
    }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root $catalog 0 R >>\nstartxref\n$xref\n%%EOF\n")
    file.writeBytes(out.toString().toByteArray(Charsets.ISO_8859_1))
    return file
}

/**
 * Writes [name] as [writeTestPdf] does into the FileProvider's tts_output folder and returns its
 * content:// URI, as the document picker hands one over (so the file name is known).
 */
fun servedTestPdf(context: Context, name: String, pages: List<String>, outline: List<Pair<String, Int>> = emptyList()): Uri {
    val pdf = writeTestPdf(File(context.cacheDir, "tts_output/$name").apply { parentFile!!.mkdirs() }, pages, outline)
    // FileProvider keeps the roots it first resolved, in an earlier test's data folder.
    ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    return FileProvider.getUriForFile(context, "com.belbelio.app.fileprovider", pdf)
}
