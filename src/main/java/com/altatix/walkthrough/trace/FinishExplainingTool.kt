/*
 * Exposes ExplainDraft.finish as the finish_walk tool, which ends the agent's run. call reads the
 * result string and passes it to the draft, which marks the walk finished and emits a result event
 * only when the trimmed text is not empty.
 */
package com.altatix.walkthrough.trace

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolEffect
import com.altatix.ai.agent.ToolResult
import com.altatix.client.Json
import dev.langchain4j.model.chat.request.json.JsonObjectSchema

class FinishExplainingTool(private val draft: ExplainDraft) : AgentTool {
    override val name = "finish_walk"
    override val title = "Finishing the walkthrough"
    /**
     * finish refuses only a walk with no overview and never checks for unexplained lines, so only
     * this text asks for them.
     */
    override val description = "End once every line is explained."
    override val effect = ToolEffect.ACT
    override val ends = true
    override val parameters = JsonObjectSchema.builder().addStringProperty(
        "result",
        "One sentence on what the ending given in the brief means for the caller. Empty when " +
            "the brief gives no ending.",
    ).required("result").build()

    private class Args(val result: String = "")

    override suspend fun call(call: ToolCall): ToolResult {
        val args = Json.mapper.readValue(call.arguments.toString(), Args::class.java)
        return ToolResult.success(draft.finish(args.result))
    }
}
