package com.belbelio.app.domain.importing

import java.security.MessageDigest

/**
 * Footnote handling for imported text: finds note markers and note definitions
 * and folds the notes into the text that is read aloud.
 *
 * Two kinds of definition are recognised: markdown definitions, and a trailing
 * block of numbered definitions at the end of the text.
 */
data class Footnote(
    /** The marker label. */
    val label: String,
    /** The note text, without the leading label. */
    val text: String,
    /** The first URL in the note text, if any. */
    val url: String? = null,
)

data class FootnotedText(
    /** Body text with the note definitions removed. */
    val body: String,
    val notes: List<Footnote>,
)

/**
 * Separates definitions and trailing note blocks from [text].
 *
 * Strategies run in order and the first that finds something wins: markdown
 * definitions, then a trailing block of numbered definitions.
 */
fun extractFootnotes(
    text: String,
    /**
     * Minimum number of numbered definitions a trailing block must hold.
     * [projectFootnotes] passes 1 for single PDF pages.
     */
    minTrailingDefinitions: Int = 2,
): FootnotedText {
    if (text.isBlank()) return FootnotedText(text, emptyList())
    val markdown = markdownDefinitions(text)
    if (markdown.notes.isNotEmpty()) return markdown
    return trailingNumberedDefinitions(text, minTrailingDefinitions)
}

/**
 * How notes are folded into spoken text: `SKIP` drops the markers, `AT_MARKER`
 * reads a note in place of its marker and `AFTER_SENTENCE` reads it after the
 * sentence that carries the marker. Markers without a note are dropped in every mode.
 */
enum class FootnoteHandling { SKIP, AT_MARKER, AFTER_SENTENCE }

/**
 * Folds [notes] into [text] according to [handling]. Each note is read behind
 * [SPOKEN_NOTE_PREFIX].
 */
fun speechWithFootnotes(
    text: String,
    notes: List<Footnote>,
    handling: FootnoteHandling,
): String {
    if (text.isBlank() || !MARKER.containsMatchIn(text)) return text

    val byLabel = LinkedHashMap<String, Footnote>()
    for (note in notes) byLabel[note.label] = note

    return when (handling) {
        FootnoteHandling.SKIP -> tidied(MARKER.replace(text, ""))
        FootnoteHandling.AT_MARKER -> tidied(
            MARKER.replace(text) { match ->
                byLabel[labelOf(match)]?.let { " $SPOKEN_NOTE_PREFIX${it.text.trimEnd('.')}. " } ?: ""
            }
        )
        FootnoteHandling.AFTER_SENTENCE -> afterSentence(text, byLabel)
    }
}

private fun afterSentence(text: String, byLabel: Map<String, Footnote>): String {
    val out = StringBuilder(text.length + 64)
    val pending = ArrayList<Footnote>()
    var index = 0
    while (index < text.length) {
        val marker = MARKER.find(text, index)
        val sentenceEnd = SENTENCE_END.find(text, index)
        if (marker != null && (sentenceEnd == null || marker.range.first < sentenceEnd.range.first)) {
            out.append(text, index, marker.range.first)
            byLabel[labelOf(marker)]?.let { pending += it }
            index = marker.range.last + 1
        } else if (sentenceEnd != null) {
            out.append(text, index, sentenceEnd.range.last + 1)
            if (pending.isNotEmpty()) {
                for (note in pending) out.append("$SPOKEN_NOTE_PREFIX${note.text.trimEnd('.')}. ")
                pending.clear()
            }
            index = sentenceEnd.range.last + 1
        } else {
            out.append(text, index, text.length)
            index = text.length
        }
    }
    for (note in pending) out.append(" $SPOKEN_NOTE_PREFIX${note.text.trimEnd('.')}.")
    return tidied(out.toString())
}

private fun tidied(value: String): String = value
    .replace(Regex(""), "$1")
    .replace(Regex(""), " ")
    .replace(Regex(""), "\n")
    .trim()

/** Joins a PDF's per-page texts into the scoped text handed to footnote projection. */
fun pdfPagesForFootnoteProjection(pages: List<String>): String =
    pages.joinToString("")

/**
 * Extracts the notes in [text] and folds them in according to [handling]; text
 * holding [PDF_PAGE_SEPARATOR] is handled page by page.
 */
fun projectFootnotes(text: String, handling: FootnoteHandling): String {
    // A blank marker pattern finds no marker to project.
    if (MARKER.pattern.isEmpty()) return text
    if (PDF_PAGE_SEPARATOR !in text) {
        val footnoted = extractFootnotes(text, minTrailingDefinitions = 2)
        return speechWithFootnotes(footnoted.body, footnoted.notes, handling)
    }

    val pages = text
        .split(*charArrayOf())
        .map { page ->
            val footnoted = extractFootnotes(page, minTrailingDefinitions = 1)
            speechWithFootnotes(footnoted.body, footnoted.notes, handling)
        }
    return buildString {
        pages.forEachIndexed { index, page ->
            if (index > 0 && isNotEmpty()) {
                // A page that ends a sentence starts a new paragraph; otherwise the pages run on.
                val previous = lastOrNull { !it.isWhitespace() && it !in PAGE_END_WRAPPERS }
                append(if (previous != null && previous in PAGE_END_TERMINALS) "\n\n" else "\n")
            }
            append(page)
        }
    }
}

/**
 * Projects footnotes like [projectFootnotes] while keeping CODE runs out of the
 * projection; the code runs are put back afterwards with their roles.
 */
internal fun projectFootnotesRoleAware(
    text: String,
    handling: FootnoteHandling,
    runs: List<SpeechRun>,
): RoleAwareText {
    val codeRuns = validatedSpeechRuns(text, runs).filter { it.role == SpeechRole.CODE }
    if (codeRuns.isEmpty()) return RoleAwareText(projectFootnotes(text, handling), emptyList())

    val seed = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).take(16)
        .joinToString("") { "".format(it) }
    if (text.contains("${seed}CODE")) return RoleAwareText(text, codeRuns)

    // Placeholder standing in for the code run with the given ordinal during projection; the
    // closing "E" keeps digits that follow the run out of the ordinal.
    fun token(ordinal: Int): String = "${seed}CODE${ordinal}E"

    val protected = buildString {
        var cursor = 0
        codeRuns.forEachIndexed { ordinal, run ->
            append(text, cursor, run.start)
            append(token(ordinal))
            cursor = run.endExclusive
        }
        append(text, cursor, text.length)
    }
    val projected = projectFootnotes(protected, handling)
    val tokenPattern = Regex(Regex.escape("${seed}CODE") + "(\\d+)E")
    val restored = StringBuilder(projected.length)
    val restoredRuns = mutableListOf<SpeechRun>()
    var cursor = 0
    tokenPattern.findAll(projected).forEach { match ->
        restored.append(projected, cursor, match.range.first)
        val original = codeRuns.getOrNull(match.groupValues[1].toIntOrNull() ?: -1)
        if (original != null) {
            val start = restored.length
            restored.append(text, original.start, original.endExclusive)
            restoredRuns += SpeechRun(start, restored.length, SpeechRole.CODE)
        }
        cursor = match.range.last + 1
    }
    restored.append(projected, cursor, projected.length)
    return RoleAwareText(restored.toString(), validatedSpeechRuns(restored.toString(), restoredRuns))
}

/** Projects footnotes in PDF-scoped text and normalizes the result for playback. */
fun projectPdfPlaybackText(scopedText: String, handling: FootnoteHandling): String =
    PdfTextNormalizer.normalize(projectFootnotes(scopedText, handling))

private val MARKER = Regex("")

private val MARKDOWN_DEFINITION = Regex("")

/** A numbered definition line; group 1 holds the number, group 2 the text. */
private val NUMBERED_LINE = Regex("")

private val SENTENCE_END = Regex("")

private val URL = Regex("""https?://\S+""")

const val SPOKEN_NOTE_PREFIX = "Footnote: "

/** Private-use character marking page boundaries in PDF text. */
internal const val PDF_PAGE_SEPARATOR: Char = '\uE000'
private const val PAGE_END_TERMINALS = ""
private const val PAGE_END_WRAPPERS = ""
private const val SUPERSCRIPTS = ""

private fun labelOf(match: MatchResult): String {
    val groups = match.groupValues
    return when {
        groups[1].isNotEmpty() -> groups[1]
        groups[2].isNotEmpty() -> groups[2]
        else -> groups[3].map { char -> (SUPERSCRIPTS.indexOf(char).takeIf { it >= 0 } ?: 0).digitToChar() }.joinToString("")
    }
}

private fun markdownDefinitions(text: String): FootnotedText {
    val notes = ArrayList<Footnote>()
    val cleaned = MARKDOWN_DEFINITION.replace(text) { match ->
        val label = match.groupValues[1].trim()
        val body = match.groupValues[2].trim()
        notes += Footnote(label, body, urlIn(body))
        ""
    }
    return FootnotedText(tidied(cleaned), notes)
}

/**
 * If the text ends with a block of at least [minDefinitions] numbered
 * definitions, at least one of which is referenced by a marker above it,
 * strips the block and returns its notes.
 */
private fun trailingNumberedDefinitions(text: String, minDefinitions: Int = MIN_TRAILING_DEFINITIONS): FootnotedText {
    val markers = MARKER.findAll(text).toList()
    val markerLabels = markers.map { labelOf(it) }.toSet()
    val numericMarkers = markers
        .filter { it.groupValues.getOrNull(3)?.isNotEmpty() == true }
        .map { labelOf(it) }
        .toSet()
    if (markerLabels.isEmpty()) return FootnotedText(text, emptyList())

    val lines = text.lines()
    val definitions = ArrayDeque<Footnote>()
    val continuation = ArrayDeque<String>()
    var index = lines.size - 1
    var bodyEnd = lines.size

    while (index >= 0) {
        val line = lines[index]
        if (line.isBlank()) {
            if (definitions.isEmpty() && continuation.isEmpty()) { index--; continue }
            break
        }
        val trimmed = line.trim()
        val numbered = NUMBERED_LINE.matchEntire(trimmed)
        if (numbered != null) {
            val marked = numbered.groupValues[1]
            val plausible = trimmed.startsWith("[") || marked in numericMarkers
            // Without a plausible number, a definition may neither take pending
            // continuation lines nor make up a block of single definitions.
            if ((continuation.isEmpty() || plausible) && (minDefinitions > 1 || plausible)) {
            val firstLine = buildList {
                add(numbered.groupValues[2].trim())
                addAll(continuation)
            }.joinToString(" ")
            continuation.clear()
            definitions.addFirst(Footnote(numbered.groupValues[1], firstLine, urlIn(firstLine)))
            bodyEnd = index
            index--
            continue
            } else break
        }
        // Lines below a numbered definition continue its text; only a short run
        // of them is collected.
        val startsLikeContinuation = trimmed.firstOrNull()
            ?.let { it.isLowerCase() || it in SUPERSCRIPTS }
            ?: false
        if (
            continuation.size < MAX_NOTE_CONTINUATION_LINES &&
            (startsLikeContinuation || trimmed.startsWith("") || trimmed.contains("://"))
        ) {
            continuation.addFirst(trimmed)
            index--
            continue
        }
        break
    }

    if (definitions.size < minDefinitions) return FootnotedText(text, emptyList())
    val notes = definitions

    val body = lines.subList(0, bodyEnd).joinToString("\n").trimEnd()
    // At least one note must be referenced by a marker in the body; otherwise the
    // block is an ordinary enumeration that happens to end the text.
    val bodyLabels = MARKER.findAll(body).map { labelOf(it) }.toSet()
    if (notes.none { it.label in bodyLabels }) return FootnotedText(text, emptyList())
    return FootnotedText(body, notes.toList())
}

private fun urlIn(text: String): String? = URL.find(text)?.value

private const val MIN_TRAILING_DEFINITIONS = 2
private const val MAX_NOTE_CONTINUATION_LINES = 3
