package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.ParsedSymbol

/** The functions and classes of a source folder, the calls between them and their structure. */
interface CodeIndex {
    /**
     * Null for an id the index does not hold.
     */
    fun node(id: String): FlowNode?

    fun structure(id: String): WalkStructureResponse?

    /** The call edges leaving [id] when [outgoing], else the ones reaching it. */
    fun edges(id: String, outgoing: Boolean): List<FlowEdge>

    /** Where [id] is called, or null for an unknown id. */
    fun references(id: String): References?

    /** The file at [path] as it is now. */
    fun file(path: String): ByteArray

    /**
     * Lines [from]..[to] of [path], counted from 1, both ends included.
     */
    fun lines(path: String, from: Int, to: Int): CodeSpanResponse?

    /** The symbols of the file at [path], which may lie outside the folder. */
    fun outline(path: String): List<ParsedSymbol>

    /**
     * Every node and every call edge at once.
     */
    fun graph(): FlowGraph
}

/**
 * The whole index in one piece: every node and every call edge.
 */
class FlowGraph(val nodes: List<FlowNode>, val edges: List<FlowEdge>)

class References(val sites: List<ReferenceSite>)

/** A call of the function from [callerId] (labelled [caller]); [storedIn] names the variable that keeps the result. */
class ReferenceSite(val callerId: String, val caller: String, val storedIn: String?)
