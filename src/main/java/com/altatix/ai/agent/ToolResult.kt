package com.altatix.ai.agent

/** Whether a tool only reads or changes something. */
enum class ToolEffect { READ, ACT }

/**
 * SUCCESS is the only status that lets an `ends` tool end the run.
 */
enum class ToolStatus { SUCCESS, REFUSED, FAILED }

/** One named output of a tool call, such as `summary` or `locations`. */
class ToolOutput(val kind: String, val value: Any?)

/** What a tool call answers: [text] goes back to the model, [summary] and [outputs] to the program. */
class ToolResult(
    val status: ToolStatus,
    val text: String,
    val summary: String = text.lineSequence().firstOrNull().orEmpty().take(120),
    val outputs: List<ToolOutput> = emptyList(),
) {
    companion object {
        /**
         * The summary defaults to the text's first line, at most 120 characters. An empty text
         * gives an empty summary.
         */
        fun success(text: String, outputs: List<ToolOutput> = emptyList()) = ToolResult(ToolStatus.SUCCESS, text, outputs = outputs)
    }
}
