package com.belbelio.app.diagnostics

import android.os.SystemClock
import java.util.ArrayDeque

/**
 * Opt-in local diagnostics trace.
 *
 * Nothing is recorded while diagnostics are disabled. Source text is recorded only as a character
 * count unless [includeText] is set, and captured excerpts are bounded per field and across the
 * whole buffer.
 */
object VocaDiagnostics {
    /** The value shapes a diagnostic trace may contain. */
    sealed interface Field

    @JvmInline
    value class NumberField(val value: Long) : Field

    @JvmInline
    value class FlagField(val value: Boolean) : Field

    @JvmInline
    value class TagField(val value: String) : Field

    /**
     * Characters a [TagField] may carry. A tag containing any other character (whitespace, quotes,
     * other punctuation) is replaced as a whole by a fixed token.
     */
    private val ALLOWED_TAG_CHARS: Set<Char> =
        ('a'..'z').toSet() + ('A'..'Z').toSet() + ('0'..'9').toSet() +
            listOf('_', '-', '.', ':', '+', '#', '/', ',')

    /**
     * Each tag is validated: any character outside the allowlist replaces the whole tag with a fixed
     * token, and the result is length-capped.
     */
    fun tag(value: String?): Field = TagField(sanitizeTag(value ?: "none"))

    fun tag(value: Enum<*>): Field = TagField(sanitizeTag(value.name))

    fun num(value: Int): Field = NumberField(value.toLong())

    fun num(value: Long): Field = NumberField(value)

    /** Recorded in hundredths, rounded. */
    fun num(value: Double): Field = NumberField(Math.round(value * 100))

    @Volatile
    var enabled: Boolean = false

    @Volatile
    var includeText: Boolean = false

    fun flag(value: Boolean): Field = FlagField(value)

    class SourceField(val chars: Int, val captured: String?) : Field

    /**
     * Records the length of [value]; the text itself is kept (up to [limit] characters) only while
     * both [enabled] and [includeText] are set.
     */
    fun text(value: String?, limit: Int = MAX_SOURCE_CHARS): Field {
        // A null value becomes a plain tag, not a SourceField, so it never counts as source text.
        val present = value ?: return TagField("none")
        return if (enabled && includeText) {
            SourceField(present.length, captureCandidate(present, limit))
        } else {
            SourceField(present.length, null)
        }
    }

    fun eventCount(): Int = synchronized(lock) { events.size }

    /**
     * Render the trace. [header] entries are bounded in number and length, and control characters in
     * their values become spaces.
     */
    fun export(header: List<Pair<String, String>>, includeSource: Boolean = false): String = synchronized(lock) {
        val capturedAny = events.any { event -> event.fields.any { it.second is SourceField && (it.second as SourceField).captured != null } }
        buildString {
            append("voca-diagnostics v2")
            append('\n')
            header.take(MAX_FIELDS).forEach { (key, value) ->
                append(sanitizeTag(key)).append(": ").append(sanitizeHeaderValue(value))
                append('\n')
            }
            append("documentText: ")
            append(
                when {
                    !capturedAny -> "none captured"
                    includeSource -> "INCLUDED"
                    else -> "omitted"
                },
            )
            append('\n')
            // dropped counts evictions since the last start().
            append("events: ").append(events.size).append(if (dropped > 0) " (+$dropped dropped)" else "")
            append('\n')
            append("--").append('\n')
            events.forEach { append(render(it, includeSource)).append('\n') }
        }
    }

    /** Removes captured source text from retained events, keeping their character counts. */
    fun forgetCapturedSource() = synchronized(lock) {
        // Entries are rebuilt because byteBudget is fixed when an Entry is created. Removing the
        // text shrinks each budget, so traceBytes is recomputed from the new entries.
        val stripped = events.map { entry ->
            Entry(entry.atMs, entry.name, entry.fields.map { it.first to if (it.second is SourceField) SourceField((it.second as SourceField).chars, null) else it.second })
        }
        events.clear()
        events.addAll(stripped)
        traceBytes = stripped.sumOf { it.byteBudget }
        capturedChars = 0
    }

    /** Whether the current buffer still contains captured source text. */
    fun hasCapturedSource(): Boolean = synchronized(lock) { events.any { event -> event.fields.any { it.second is SourceField && (it.second as SourceField).captured != null } } }

    /** Emit one event. No-op while disabled. */
    fun log(event: String, vararg fields: Pair<String, Field>) {
        if (!enabled) return
        // The clock is read before taking the lock, so lock contention does not delay the
        // timestamp; times are milliseconds since the last start().
        val now = clockMs()
        synchronized(lock) {
            // Checked again under the lock, so an event already past the first check is dropped if
            // diagnostics were turned off before the lock was acquired.
            if (!enabled) return
            val builtFields = (if (fields.size <= MAX_FIELDS) fields.toList() else fields.take(MAX_FIELDS)).map { (key, value) ->
                sanitizeTag(key) to if (value is SourceField && !includeText) SourceField(value.chars, null) else value
            }
            val entry = Entry(now - startedAtMs, sanitizeTag(event), builtFields)
            // Evict the oldest events until the new one fits the count and byte limits.
            while (events.isNotEmpty() && (events.size >= MAX_EVENTS || traceBytes + entry.byteBudget > MAX_TRACE_BYTES)) {
                val removed = events.removeFirst()
                traceBytes -= removed.byteBudget
                // Eviction returns the removed entry's excerpt characters to the capture budget
                // before the new entry is checked against it.
                releaseCaptured(removed)
                dropped++
            }
            // This runs after eviction, so it can use freed capture budget. traceBytes is charged
            // with the trimmed entry's own budget, which can be smaller than the budget checked
            // above.
            val bounded = retainSourceWithinBudget(entry)
            events.addLast(bounded)
            traceBytes += bounded.byteBudget
        }
    }

    fun start(nowMs: Long) = synchronized(lock) {
        events.clear()
        dropped = 0
        capturedChars = 0
        traceBytes = 0
        startedAtMs = nowMs
    }

    @Volatile
    var clockMs: () -> Long = { SystemClock.elapsedRealtime() }

    fun currentTimeMs(): Long = clockMs()

    private fun sanitizeTag(value: String, maxChars: Int = MAX_TAG_CHARS): String {
        val trimmed = value.trim()
        // The check happens after trimming, so only surrounding whitespace is allowed. An input
        // that is empty after trimming becomes "none".
        return if (trimmed.any { it !in ALLOWED_TAG_CHARS }) "redacted" else trimmed.take(maxChars).ifEmpty { "none" }
    }

    /**
     * Turning control characters into spaces keeps a header value on one line of the export.
     */
    private fun sanitizeHeaderValue(value: String): String = value.trim().take(64).map { if (it < ' ' || it == '\u007f') ' ' else it }.joinToString("")

    private fun retainSourceWithinBudget(entry: Entry): Entry {
        val fields = ArrayList<Pair<String, Field>>(entry.fields.size)
        for ((key, value) in entry.fields) {
            if (value !is SourceField || value.captured == null) {
                fields.add(key to value)
                continue
            }
            // The capture budget is shared across the buffer. With 199,900 characters already
            // held, a 240-character excerpt is dropped to a bare count, while a 100-character one
            // still fits.
            if (value.captured.length + capturedChars <= MAX_CAPTURED_CHARS) {
                capturedChars += value.captured.length
                fields.add(key to value)
            } else {
                fields.add(key to SourceField(value.chars, null))
            }
        }
        return Entry(entry.atMs, entry.name, fields)
    }

    private fun releaseCaptured(entry: Entry) {
        for ((_, value) in entry.fields) {
            if (value is SourceField) capturedChars -= value.captured?.length ?: 0
        }
        // Clamped so the counter cannot go negative, even for excerpts that were never counted.
        if (capturedChars < 0) capturedChars = 0
    }

    private fun render(entry: Entry, includeSource: Boolean): String = buildString {
        append(entry.atMs)
        append(' ')
        append(entry.name)
        for ((key, value) in entry.fields) {
            append(' ')
            append(key)
            append('=')
            when (value) {
                is NumberField -> append(value.value)
                is FlagField -> append(if (value.value) '1' else '0')
                is TagField -> append(value.value)
                is SourceField -> if (includeSource && value.captured != null) {
                    append('"')
                    append(value.captured)
                    append('"')
                } else {
                    append(value.chars)
                    append("chars")
                }
            }
        }
    }

    /** Quotes and line breaks become \u23ce so an excerpt cannot break its quoted export field. */
    private fun captureCandidate(value: String, limit: Int): String = value.take(limit.coerceIn(1, MAX_SOURCE_CHARS)).map { ch -> when (ch) { '\n' -> '\u23ce'; '\r' -> '\u23ce'; '"' -> '\u23ce'; else -> ch } }.joinToString("")
    private const val MAX_FIELDS = 32
    private const val MAX_TAG_CHARS = 48
    private const val MAX_TRACE_BYTES = 1_000_000
    private const val MAX_EVENT_NAME_CHARS = 48
    private const val MAX_SOURCE_CHARS = 240
    private const val MAX_EVENTS = 20_000
    private const val MAX_CAPTURED_CHARS = 200_000

    private val lock = Any()
    private val events = ArrayDeque<Entry>(1024)
    private var dropped = 0L
    private var startedAtMs = 0L
    private var traceBytes = 0
    private var capturedChars = 0

    class Entry(val atMs: Long, val name: String, val fields: List<Pair<String, Field>>) {
        /**
         * Each character is charged 3 bytes, which covers any UTF-16 code unit in UTF-8. For
         * example, event "tap" with field "n" as a number costs 24 + 9 + (3 + 3 + 20) = 59.
         */
        val byteBudget: Int = 24 + name.length * 3 + fields.sumOf { (key, value) ->
            key.length * 3 + 3 + when (value) { is NumberField -> 20; is FlagField -> 1; is TagField -> value.value.length * 3; is SourceField -> maxOf(24, (value.captured?.length ?: 0) * 3 + 2) }
        }
    }
}
