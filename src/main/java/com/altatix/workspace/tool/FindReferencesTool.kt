/*
 * Resolves a function by id or name, takes its incoming call edges and reference sites from the
 * index, and prints up to 40 calls, each with its calling line read from disk.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.workspace.WorkspaceManager

/** Where a function is called, with the line of each call. */
class FindReferencesTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "find_references"
    override val title = "Finding callers"
    override val description =
        "List the places in this project that call a function, with the calling line. Name it by id " +
            "(`path#Owner.name`) or by name (`Owner.name`, `name`)."
    override val parameters = argument("symbol", "The function's id or name.")

    override suspend fun call(call: ToolCall): ToolResult {
        val node = workspace.find(call.arguments.get("symbol")?.asString(), "function") { it.kind != "class" }
        val edges = workspace.edges(node.id, outgoing = false)
        // Edges and sites both come from the same incoming list of the index, in the same order,
        // so site i belongs to edge i.
        val sites = workspace.index.references(node.id)?.sites.orEmpty()
        val name = "${node.owner}.${node.label}"
        if (edges.isEmpty()) return ToolResult.success("Nothing in the index calls $name.", listOf(ToolOutput("summary", "no callers of $name")))
        // A caller missing from the index is skipped without shifting i, so the pairing holds.
        // Output line example: - Shop.buy(item) at Shop.kt:3: `stock.reserve(item)`, followed by a
        // count of the calls beyond 40.
        val text = edges.take(MAX_SITES).mapIndexedNotNull { i, edge ->
            val caller = workspace.node(edge.from) ?: return@mapIndexedNotNull null
            val line = workspace.lines(caller.file, edge.line, edge.line)?.text?.trim().orEmpty()
            val kept = sites.getOrNull(i)?.storedIn?.let { " (kept in `$it`)" }.orEmpty()
            "- ${caller.owner}.${caller.label} at ${caller.file}:${edge.line}: `$line`$kept"
        }.joinToString("\n", "Calls of $name:\n") +
            if (edges.size > MAX_SITES) "\n…and ${edges.size - MAX_SITES} more." else ""
        return ToolResult.success(text, listOf(ToolOutput("summary", "${edges.size} call(s) of $name")))
    }

    private companion object {
        const val MAX_SITES = 40
    }
}
