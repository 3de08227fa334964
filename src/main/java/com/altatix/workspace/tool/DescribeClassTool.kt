/*
 * Resolves a class named by id or name, then collects the index's non-class nodes declared
 * directly in it and prints the numbered class header followed by one line per member. Returns the
 * text with a summary and a code location.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation
import com.altatix.walkthrough.numbered
import com.altatix.workspace.WorkspaceManager

/** A class of the project: its declaration and its members. */
class DescribeClassTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "describe_class"
    override val title = "Describing a class"
    override val description =
        "Describe a class (or struct, interface, object) of this project: its declaration and its members with " +
            "their lines. Name it by id (`path#Name`) or by name."
    override val parameters = argument("class", "The class's id or name.")

    override suspend fun call(call: ToolCall): ToolResult {
        val node = workspace.find(call.arguments.get("class")?.asString(), "class") { it.kind == "class" }
        // The owner chain is the part of the id after '#' and before any '@', and a member's owner
        // must equal it exactly; nested classes are left out because only non-class nodes are
        // kept.
        val chain = node.id.substringAfter('#').substringBefore('@')
        val members = workspace.index.graph().nodes
            .filter { it.kind != "class" && it.file == node.file && it.owner == chain }
            .sortedBy { it.startLine }
        // The declaration up to the first member, at most HEADER_LINES lines.
        val last = minOf(node.endLine, (members.firstOrNull()?.startLine?.minus(1) ?: node.endLine), node.startLine + HEADER_LINES - 1)
        val header = workspace.lines(node.file, node.startLine, maxOf(last, node.startLine))
        val text = buildString {
            append("class ").append(chain).append(" · ").append(node.file).append(':').append(node.startLine).append('-')
                .append(node.endLine).append('\n')
            // An unreadable header is left out, and the member list still follows.
            if (header != null) append(numbered(header.text, header.startLine)).append('\n')
            append(if (members.isEmpty()) "No members in the index." else "Members:")
            for (m in members) append("\n- ").append(m.label).append(" · lines ").append(m.startLine).append('-').append(m.endLine)
        }
        val location = CodeLocation(chain, node.file, node.startLine, node.endLine)
        return ToolResult.success(
            text,
            listOf(ToolOutput("summary", "$chain: ${members.size} member(s)"), ToolOutput("locations", listOf(location))),
        )
    }

    private companion object {
        const val HEADER_LINES = 30
    }
}
