/*
 * Data carried for two drawings of code: a sequence diagram of lanes, messages and frames, and an
 * activity diagram of nodes joined by edges, with entry points alongside.
 */
package com.altatix.client.response

/**
 * `SequenceSpec.check` builds this with `hiddenCalls` set to 0.
 */
data class SequenceDiagram(
    val entry: String,
    val title: String,
    val lanes: List<SequenceLane>,
    val messages: List<SequenceMessage>,
    val frames: List<SequenceFrame>,
    val hiddenCalls: Int,
    val notes: List<String>,
)

/**
 * `check` sets `id` to `lane:` plus the drawn name and `label` to that name, and uses kind `code`
 * when none was given.
 */
data class SequenceLane(
    val id: String,
    val label: String,
    val kind: String,
    val role: String? = null,
    val file: String? = null,
    val line: Int? = null,
    val endLine: Int? = null,
)

/**
 * `from` and `to` are lane ids; `fromId` is the calling function's id and `toId` is the callee's
 * when one was found; `returnId` on a call names its return message.
 */
data class SequenceMessage(
    val id: String,
    val from: String,
    val to: String,
    val kind: String,
    val label: String,
    val args: String,
    val file: String,
    val line: Int,
    val fromId: String,
    val toId: String?,
    val depth: Int,
    val frames: List<String> = emptyList(),
    val returnId: String? = null,
)

/**
 * `file` and `line` are those of the first call kept inside the frame.
 */
data class SequenceFrame(val id: String, val kind: String, val title: String, val file: String, val line: Int)

/** An entry point: a function nothing in the folder calls, with how many functions it reaches. */
data class FlowEntry(val id: String, val label: String, val file: String, val line: Int, val reachable: Int, val reason: String)

/**
 * The lists default to empty.
 */
data class ActivityDiagram(
    val symbolId: String,
    val label: String,
    val file: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val supported: Boolean,
    val nodes: List<ActivityNode> = emptyList(),
    val edges: List<ActivityEdge> = emptyList(),
    val notes: List<String> = emptyList(),
)

data class ActivityNode(
    val id: String,
    val kind: String,
    val title: String,
    val text: String,
    val line: Int,
    val endLine: Int,
    val calleeId: String?,
    val calleeLabel: String?,
)

data class ActivityEdge(val id: String, val from: String, val to: String, val label: String, val kind: String)
