/*
 * Wraps an AgentTool and forwards every member except call to it. call posts a one-line status per
 * call and, when a callback is set and the call succeeds, passes each returned code location on as
 * a WalkContext.
 */
package com.altatix.walkthrough.trace

import com.altatix.ai.agent.AgentTool
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.agent.ToolStatus
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.CodeLocation
import com.altatix.client.response.WalkContext

/**
 * Wraps a tool and reports each call through [status].
 *
 * When the call succeeds, the code locations it returned are passed on to [places]. A refusal is
 * reported and then rethrown.
 */
class ToldRead(
    private val tool: AgentTool,
    private val status: (String) -> Unit,
    private val places: ((WalkContext) -> Unit)?,
) : AgentTool by tool {
    override suspend fun call(call: ToolCall): ToolResult {
        val result = try {
            tool.call(call)
        } catch (refusal: SessionRefusal) {
            // Only SessionRefusal gets a status before being rethrown; other exceptions pass
            // through unreported.
            status("${tool.title}: ${refusal.message}")
            throw refusal
        }
        // A String "summary" output wins; a missing or non-String one falls back to
        // result.summary.
        val summary = result.outputs.firstOrNull { it.kind == "summary" }?.value as? String
            ?: result.summary
        status("${tool.title}: $summary")

        if (places != null && result.status == ToolStatus.SUCCESS) {
            // A non-list value or non-CodeLocation elements are dropped, giving no callbacks.
            val shown = (result.outputs.firstOrNull { it.kind == "locations" }?.value as? List<*>)
                .orEmpty()
                .filterIsInstance<CodeLocation>()
            for (location in shown) {
                places(
                    WalkContext(
                        title = location.label ?: location.file.substringAfterLast('/'),
                        file = location.file,
                        startLine = location.startLine,
                        endLine = location.endLine,
                        note = tool.title,
                    ),
                )
            }
        }
        return result
    }
}
