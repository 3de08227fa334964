/*
 * Turns a model's write_overview call into the draft's overview. The schema tells the model which
 * arguments to send. call parses those arguments into the private Args and Phase holders, converts
 * each phase into a WalkPhase, and passes all three values to the shared ExplainDraft. Whatever
 * the draft returns comes back as a success result.
 */
package com.altatix.walkthrough.trace

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import com.altatix.client.response.WalkPhase
import com.fasterxml.jackson.annotation.JsonProperty

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/**
 * Writes the function-level understanding the agent builds before naming any single line:
 * what the code is for, what it does in reader terms, and how its logic is broken up.
 * It is meant to be called once, before explain_lines.
 *
 * parameters: summary (string), overview (string), phases (array):
 *   [ { title (string), summary (string), first_line (integer) } ]
 */
class WriteOverviewTool(private val draft: ExplainDraft) : AgentTool {

    /**
     * The description and class comment refer to tools by these strings, so renaming this tool
     * means updating that text as well.
     */
    override val name = "write_overview"

    override val title = "Writing the overview"

    override val description =
        "Write what a colleague would say before reading the code with you. Call once, before explain_lines."

    override val effect = ToolEffect.ACT

    /**
     * Because of the required lists, a schema-following model sends all three top-level fields and
     * all three per-phase fields.
     */
    override val parameters: JsonObjectSchema =
        JsonObjectSchema.builder()
            .addStringProperty(
                "summary",
                "One plain sentence on what the function is for, not how it works.",
            )
            .addStringProperty(
                "overview",
                "Two to four sentences: when and by whom it is called, what goes in and comes " +
                    "out, how it goes about it, and what the project's own types and words in it mean.",
            )
            .addProperty(
                "phases",
                JsonArraySchema.builder()
                    .description("Its logic as two to five stages, in source order.")
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty(
                                "title",
                                "Three to five words: \"Check the cart\".",
                            )
                            .addStringProperty(
                                "summary",
                                "One sentence: what the stage achieves and why it comes there.",
                            )
                            .addIntegerProperty("first_line", "The source line the stage starts at.")
                            .required("title", "summary", "first_line")
                            .build(),
                    )
                    .build(),
            )
            .required("summary", "overview", "phases")
            .build()

    override suspend fun call(call: ToolCall): ToolResult {
        // The arguments are turned into text and read back through the shared Json mapper, so
        // their keys must match the Args field names, with first_line mapped through JsonProperty.
        val args = Json.mapper.readValue(call.arguments.toString(), Args::class.java)
        // Any value from draft.overview is wrapped as success, while malformed JSON makes
        // readValue throw.
        return ToolResult.success(
            draft.overview(
                summary = args.summary,
                overview = args.overview,
                phases = args.phases.map { WalkPhase(it.title, it.summary, it.firstLine) },
            ),
        )
    }

    /**
     * Holds the parsed arguments only for the span of call. The order of phases is kept by map
     * when building the WalkPhase values.
     */
    private class Args(
        val summary: String = "",
        val overview: String = "",
        val phases: List<Phase> = emptyList(),
    )

    /**
     * firstLine goes to WalkPhase as given, with no check that stages start inside the function or
     * follow source order, although the schema asks for both.
     */
    private class Phase(
        val title: String = "",
        val summary: String = "",
        @param:JsonProperty("first_line")
        val firstLine: Int = 0,
    )
}
