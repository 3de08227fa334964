package com.altatix.walkthrough.trace

import com.altatix.client.request.WalkFact
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowNode

/**
 * What the walk explains: the function, its source, and the walk made from that source.
 */
class TraceSubject(
    val node: FlowNode,
    val source: CodeSpanResponse,
    val steps: List<WalkFact>,
    val result: String,
    /** Step kinds and syntax kinds present in the source. */
    val syntax: Set<String>,
    /** Who calls the function. */
    val callers: List<String>,
    val callerCount: Int,
) {
    /**
     * label joins owner and label with a dot; an empty owner still leaves a leading dot.
     */
    val label: String get() = "${node.owner}.${node.label}"
    val language: String get() = node.language

    /** Every line the walk touches, in first-seen order, without repeats. */
    val lines: List<Int> get() = steps.map { it.line }.distinct()
}
