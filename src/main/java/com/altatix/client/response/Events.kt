/*
 * Shapes of the events of a streamed walkthrough: a `WalkEvent` whose `type` picks which of its
 * optional fields are filled, and the context regions, phases, steps and errors it can carry.
 */
package com.altatix.client.response

/** One event of a streamed walkthrough; [type] tells which of the other fields it carries. */
data class WalkEvent(
    val type: String,
    val message: String? = null,
    val error: ErrorResponse? = null,
    val contextRegions: List<WalkContext>? = null,
    val summary: String? = null,
    val overview: String? = null,
    val phases: List<WalkPhase>? = null,
    val step: StepExplanation? = null,
    val result: String? = null,
)

data class ErrorResponse(val code: String, val message: String)

data class WalkContext(val title: String, val file: String, val startLine: Int, val endLine: Int, val note: String)

data class StepExplanation(val line: Int, val title: String, val detail: String, val phase: Int)

data class WalkPhase(val title: String, val summary: String, val firstLine: Int)
