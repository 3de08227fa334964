/*
 * Resolves any indexed node, function or class, reads its source through code() capped at 200
 * lines, and returns it numbered under a header, with a note when cut and a code location.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.response.CodeLocation
import com.altatix.walkthrough.numbered
import com.altatix.workspace.WorkspaceManager

/** The numbered source of one function or class. */
class ReadCodeTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "read_code"
    override val title = "Reading code"
    override val description =
        "Read the source of a function or class of this project, with line numbers. Name it by id " +
            "(`path#Owner.name`) or by name (`Owner.name`, `name`)."
    override val parameters = argument("symbol", "The function's id or name.")

    override suspend fun call(call: ToolCall): ToolResult {
        val node = workspace.find(call.arguments.get("symbol")?.asString(), "function") { true }
        // An unreadable file or an empty span becomes a refusal the model can read rather than an
        // empty answer.
        val span = workspace.code(node.id, MAX_LINES) ?: throw SessionRefusal("The source of `${node.id}` cannot be read.")
        val text = "${node.owner}.${node.label} · ${node.file}:${span.startLine}-${span.endLine}\n" +
            numbered(span.text, span.startLine) +
            if (span.truncated) "\n(cut after $MAX_LINES lines; it ends on line ${node.endLine})" else ""
        // The location label drops the parameter list, so Cart.total(a, b) becomes Cart.total.
        val location = CodeLocation("${node.owner}.${node.label.substringBefore('(')}", node.file, span.startLine, span.endLine)
        return ToolResult.success(
            text,
            listOf(ToolOutput("summary", "read ${location.label}"), ToolOutput("locations", listOf(location))),
        )
    }

    private companion object {
        const val MAX_LINES = 200
    }
}
