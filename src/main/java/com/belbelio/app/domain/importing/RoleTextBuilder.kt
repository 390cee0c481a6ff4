package com.belbelio.app.domain.importing

/**
 * Assembles a readable document and its code runs in one pass. A code run that starts where the
 * previous code run ends is merged into it.
 */
internal class RoleTextBuilder {
    private val text = StringBuilder()
    private val codeRuns = ArrayList<SpeechRun>()

    fun append(value: String, role: SpeechRole = SpeechRole.PROSE) {
        // Skipping empty values keeps zero-length code runs out of the list.
        if (value.isEmpty()) return
        val start = text.length
        text.append(value)
        if (role == SpeechRole.CODE) appendCodeRun(start, text.length)
    }

    fun append(value: RoleAwareText) {
        val offset = text.length
        text.append(value.text)
        // Runs are shifted by the length before this append; only CODE runs are kept, since prose
        // is everything outside them.
        value.runs.forEach { run ->
            if (run.role == SpeechRole.CODE) appendCodeRun(run.start + offset, run.endExclusive + offset)
        }
    }

    private fun appendCodeRun(start: Int, endExclusive: Int) {
        val previous = codeRuns.lastOrNull()
        // Example: a run [0, 5) followed by code starting at 5 becomes one run.
        if (previous != null && previous.endExclusive == start) {
            codeRuns[codeRuns.lastIndex] = previous.copy(endExclusive = endExclusive)
        } else {
            codeRuns += SpeechRun(start, endExclusive, SpeechRole.CODE)
        }
    }

    fun build(trim: Boolean = false): RoleAwareText = RoleAwareText(
        text = text.toString(),
        runs = codeRuns.toList(),
    ).let { built ->
        if (trim) built.trimmed() else built
    }
}
