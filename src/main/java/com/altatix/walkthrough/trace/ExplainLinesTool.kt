/*
 * Exposes ExplainDraft.explain to the agent as the explain_lines tool. The agent sends a lines
 * array of line, title and detail objects. call reads them into ExplainDraft.Written values and
 * passes them to the shared draft, which records and emits each accepted line and returns progress
 * text as the tool's result.
 */
package com.altatix.walkthrough.trace

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** The per-line explanations of the walk: only lines the walk stops on count. */
class ExplainLinesTool(private val draft: ExplainDraft) : AgentTool {
    override val name = "explain_lines"
    override val title = "Explaining the lines"
    override val description =
        "Explain lines the walk stops on, in walk order; call again for the rest when there are " +
            "many. A line the walk does not stop on is refused. Write no values: the reader sees this " +
            "run's values beside each line."
    override val effect = ToolEffect.ACT
    /**
     * Every item requires all three fields, yet the draft still refuses a blank title or a line
     * the walk does not stop on, and names those lines in its reply.
     */
    override val parameters = JsonObjectSchema.builder().addProperty(
        "lines", JsonArraySchema.builder().items(JsonObjectSchema.builder()
            .addIntegerProperty("line", "The source line, as numbered in the brief.")
            .addStringProperty(
                "title",
                "At most ten words: what the line does for the function's job (\"Refuses an empty " +
                    "cart\"). No values, never the code restated.",
            )
            .addStringProperty(
                "detail",
                "One to three plain sentences: why the line is needed at this point and what it " +
                    "hides (what a project function does, a domain word, an idiom). No values.",
            )
            .required("line", "title", "detail").build()).build(),
    ).required("lines").build()

    private class Args(val lines: List<ExplainDraft.Written> = emptyList())

    /**
     * A SessionRefusal thrown by explain (before the overview, after finish or on an empty list)
     * is not caught here.
     */
    override suspend fun call(call: ToolCall): ToolResult {
        val args = Json.mapper.readValue(call.arguments.toString(), Args::class.java)
        return ToolResult.success(draft.explain(args.lines))
    }
}
