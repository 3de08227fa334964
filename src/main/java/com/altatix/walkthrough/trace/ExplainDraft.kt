package com.altatix.walkthrough.trace

import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.StepExplanation
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkPhase

/**
 * Turns the agent's walkthrough tool calls into WalkEvents. Holds the agent to the order:
 * overview once, then explain_lines on lines ("explanation" events), then finish_walk
 * ("result" event).
 */
class ExplainDraft(private val subject: TraceSubject, private val emit: (WalkEvent) -> Unit) {

    data class Written(val line: Int = 0, val title: String = "", val detail: String = "")

    private val lines = subject.lines.toSet()
    private val explained = linkedMapOf<Int, StepExplanation>()
    private var phases: List<WalkPhase> = emptyList()
    private var started = false
    var finished = false
        private set

    /** Lines the walk stops on and no explanation is written for yet. */
    val missing: List<Int> get() = subject.lines.filter { it !in explained }

    /** The opening: what the function does and the route it takes to do it. Meta event. */
    fun overview(summary: String, overview: String, phases: List<WalkPhase>): String {
        // A second overview is refused, so stages cannot shift after explanations were already
        // tagged with them.
        if (started) throw SessionRefusal("The overview is written. Go on with explain_lines.")
        val start = subject.lines.minOrNull() ?: subject.source.startLine
        // Phases are capped at six, blank titles dropped, clamped between the lowest stop line and
        // the source's end, then one kept per first line; the first kept stage is moved to the lowest
        // stop line, so with stops 12..20 and stages at 10 and 15, the stages start at 12 and 15.
        this.phases = phases
            .take(MAX_PHASES)
            .filter { it.title.isNotBlank() }
            .map { it.copy(
                title = it.title.trim().take(60),
                summary = it.summary.trim().take(300),
                firstLine = it.firstLine.coerceIn(start, subject.source.endLine),
            ) }
            .sortedBy { it.firstLine }
            .distinctBy { it.firstLine }
            // The first stage is the opening: the route cannot start below the first line
            // it explains.
            .mapIndexed { i, phase -> if (i == 0) phase.copy(firstLine = start) else phase }
        started = true
        emit(WalkEvent("meta", summary = summary.trim().take(400), overview = overview.trim().take(900),
            phases = this.phases))
        return "Overview written with ${this.phases.size} stages. " +
            "Now explain_lines for lines ${missing.joinToString()}."
    }

    /** Explain lines. Only lines the walk stops on and that carry a title count. */
    fun explain(written: List<Written>): String {
        if (!started) throw SessionRefusal("Write the overview first with write_overview, then explain_lines.")
        if (finished) throw SessionRefusal("The walk is finished.")
        if (written.isEmpty()) throw SessionRefusal("lines is empty.")
        val refused = mutableListOf<Int>()
        written.forEach { w ->
            if (w.line !in lines || w.title.isBlank()) { refused.add(w.line); return@forEach }
            val s = StepExplanation(
                line = w.line,
                title = w.title.trim().take(80),
                detail = w.detail.trim().take(MAX_DETAIL),
                phase = phaseOf(w.line),
            )
            // A line explained again replaces its earlier text, and each accepted line emits its
            // own event, so a repeat emits twice.
            explained[w.line] = s
            emit(WalkEvent(type = "explanation", step = s))
        }
        val notStops = refused.joinToString().let {
            if (it.isEmpty()) "" else " Refused $it: the walk does not stop there, or the title is empty."
        }
        val tail = if (missing.isEmpty()) " Every line is explained: call finish_walk."
        else " Still to explain: ${missing.joinToString()}."
        // The count is accepted entries, not distinct lines, so a line sent twice counts twice.
        return "Explained ${written.size - refused.size} line${if (written.size - refused.size == 1) "" else "s"}.$notStops$tail"
    }

    fun finish(result: String): String {
        if (!started) throw SessionRefusal("Write the overview first with write_overview.")
        // Finishing does not require every line explained; missing may still be non-empty.
        finished = true
        // A blank result emits no result event, matching the schema's empty result when the brief
        // gives no ending.
        result.trim().take(600)
            .takeIf { it.isNotEmpty() }
            ?.let { emit(WalkEvent(type = "result", result = it)) }
        return "Finished."
    }

    /**
     * True once the overview is accepted.
     */
    val wrote: Boolean get() = started || explained.isNotEmpty()

    /**
     * Stage numbers are one-based: a line before every stage's first line gets 0, and a line at or
     * after the second stage's start gets 2.
     */
    private fun phaseOf(line: Int): Int = phases.indexOfLast { it.firstLine <= line } + 1

    private companion object {
        const val MAX_PHASES = 6
        const val MAX_DETAIL = 700
    }
}
