/*
 * Answers a case-insensitive text query in two parts: nodes whose owner-qualified label holds the
 * text, and source lines that hold it across the indexed files. Each part is capped at 40 hits,
 * and a query with no hits in either part gets a single message.
 */
package com.altatix.workspace.tool

import com.altatix.ai.agent.ToolCall
import com.altatix.ai.agent.ToolOutput
import com.altatix.ai.agent.ToolResult
import com.altatix.ai.session.SessionRefusal
import com.altatix.workspace.WorkspaceManager

/** Functions and classes whose name holds a text, and the source lines that hold it. */
class SearchCodeTool(private val workspace: WorkspaceManager) : ReadTool {
    override val name = "search_code"
    override val title = "Searching the code"
    override val description =
        "Search this project for a text (case does not matter): the functions and classes whose name holds it, and the " +
            "source lines that hold it."
    override val parameters = argument("query", "The text to look for, such as a name or a string.")

    override suspend fun call(call: ToolCall): ToolResult {
        val query = call.arguments.get("query")?.asString()?.trim().orEmpty()
        if (query.isEmpty()) throw SessionRefusal("Give a text to search for.")
        // Labels carry parameter names, so a query can also match a function by one of its
        // parameters.
        val symbols = workspace.index.graph().nodes
            .filter { "${it.owner}.${it.label}".contains(query, ignoreCase = true) }
            .take(MAX_HITS)
            .map { "- ${it.id} (${it.kind}) · ${it.file}:${it.startLine}" }
        // Paths are sorted and the sequence is lazy, so files after the 40th line hit are never
        // read; an unreadable file is searched as empty text and adds nothing. Line numbers are
        // 1-based, and each line is cut to 160 characters.
        val lines = workspace.source.files.keys.sorted().asSequence().flatMap { path ->
            val text = runCatching { String(workspace.index.file(path), Charsets.UTF_8) }.getOrDefault("")
            text.lineSequence().mapIndexedNotNull { i, line ->
                if (line.contains(query, ignoreCase = true)) "- $path:${i + 1}: ${line.trim().take(160)}" else null
            }
        }.take(MAX_HITS).toList()
        val text = when {
            // A part with no hits is left out together with its heading.
            symbols.isEmpty() && lines.isEmpty() -> "Nothing in the project matches `$query`."
            else -> listOf("Names:" to symbols, "Lines:" to lines).filter { it.second.isNotEmpty() }
                .joinToString("\n") { (head, hits) -> head + "\n" + hits.joinToString("\n") }
        }
        return ToolResult.success(text, listOf(ToolOutput("summary", "${symbols.size + lines.size} match(es) for `$query`")))
    }

    private companion object {
        const val MAX_HITS = 40
    }
}
