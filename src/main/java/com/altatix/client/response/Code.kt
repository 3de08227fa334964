package com.altatix.client.response

/** A function or class of the index; [label] is `name(params)`, [owner] the class or the file's top-level owner. */
data class FlowNode(
    val id: String,
    val kind: String,
    val owner: String,
    val label: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
)

/** A call from [from] to [to] on [line]. */
data class FlowEdge(val from: String, val to: String, val type: String, val line: Int)

/** A branch, loop or other block of a function body, titled by its header. */
data class WalkBlock(val kind: String, val line: Int, val endLine: Int, val title: String)

/**
 * One entry of [WalkStructureResponse.parameters].
 */
data class WalkParameter(val name: String, val type: String)

/** A function's parameters and blocks. */
data class WalkStructureResponse(
    val symbolId: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val parameters: List<WalkParameter>,
    val blocks: List<WalkBlock>,
)

/** Lines of a file, [truncated] when the span was cut. */
data class CodeSpanResponse(
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val text: String,
    val truncated: Boolean = false,
)

/** A region a read tool looked at. */
data class CodeLocation(val label: String?, val file: String, val startLine: Int, val endLine: Int)
