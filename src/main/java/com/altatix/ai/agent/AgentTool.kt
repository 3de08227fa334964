package com.altatix.ai.agent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema

/** A tool an agent can call: its specification for the model and the call itself. */
interface AgentTool {
    val name: String
    val title: String
    val description: String
    val effect: ToolEffect
    val parameters: JsonObjectSchema

    /** True when a successful call ends the agent's run. */
    val ends: Boolean get() = false

    /**
     * Throwing SessionRefusal answers the model and the run goes on; any other exception ends the
     * run.
     */
    suspend fun call(call: ToolCall): ToolResult
}
