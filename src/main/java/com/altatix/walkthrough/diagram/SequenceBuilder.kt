package com.altatix.walkthrough.diagram

import com.altatix.client.response.FlowEntry
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.client.response.WalkBlock
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.SourceParser
import com.altatix.workspace.CodeIndex

/**
 * Turns one entry function into a [SequenceDiagram]: the calls the code makes, in order, each drawn
 * to the lane of the type its callee belongs to, followed depth-first.
 *
 * When a [CallTargets] is at hand it asks the language server where each call goes and follows
 * that. Without one, or for a call the server cannot place, it uses the indexer's call edges on
 * the call's line, accepted only when [believable]. A call with no known callee is drawn to an
 * external lane when its receiver type is known, and otherwise only counted as hidden.
 *
 * A call the server places outside the project is drawn to a library lane and followed into the
 * library source, one level per hop, within [MAX_LIBRARY_ASKS] parsed call sites.
 */
class SequenceBuilder(private val workspace: CodeIndex, private val targets: CallTargets = CallTargets.NONE) {

    /**
     * Trace [entryId] depth-first, following calls at most [maxDepth] levels deep. Null when the
     * entry is not in the index. A call at the limit is still drawn, and a note says so.
     */
    suspend fun build(entryId: String, maxDepth: Int = DEFAULT_DEPTH): SequenceDiagram? {
        // Null only when the entry is missing; an entry that calls nothing still yields a diagram
        // carrying the empty-flow note.
        val entry = workspace.node(entryId) ?: return null
        val st = State()
        // Created before any callee, so the entry's lane is first in the lane list, and later
        // callees with the same owner share this lane and its "entry" kind.
        val entryLane = st.lane(entry, kind = "entry")
        // The stack starts with the entry, so a call back into it is noted as recursion rather
        // than followed.
        visit(entry, entryLane, depth = 0, maxDepth, st, stack = mutableSetOf(entry.id))

        if (st.unplaced && targets != CallTargets.NONE) {
            // Only meaningful with a language server: calls it could have placed but did not.
            st.notes.add("The language server did not answer (it may still be loading the project), so some calls are placed by name only. Open the flow again in a moment.")
        }
        if (st.messages.isEmpty()) st.notes.add("Nothing it calls is in the index or reaches an outside dependency.")
        if (st.truncated) st.notes.add("The flow is long: it stops after ${MAX_MESSAGES} messages. Start from a function further in to see more.")
        if (st.deepest)
            st.notes.add("Calls deeper than $maxDepth levels are not followed; open a call to see its own flow.")

        return SequenceDiagram(
            entry = entryId,
            title = "${entry.owner}.${entry.label}",
            lanes = st.lanes.values.toList(),
            messages = st.messages,
            frames = st.frames.values.toList(),
            hiddenCalls = st.hidden,
            notes = st.notes.distinct(),
        )
    }

    private suspend fun visit(
        caller: FlowNode, callerLane: String, depth: Int, maxDepth: Int,
        st: State, stack: MutableSet<String>,
    ) {
        val calls = callsOf(caller, st)
        // The callee of each call as the language server names it (null where it cannot). When
        // there were calls to ask about and not one of them was placed, the run is marked unplaced.
        val resolved: List<CallTarget?> = targets.of(caller.file, st.texts.getOrDefault(caller.file, ""), calls)
        // Only calls with a name column can be asked about; if none have one, the run is never
        // marked unplaced.
        if (calls.any { it.nameColumn >= 0 } && resolved.all { it == null }) st.unplaced = true
        val edges = workspace.edges(caller.id, outgoing = true)
            .filter { it.type == "call" }
        val blocks: List<WalkBlock> = workspace.structure(caller.id)?.blocks
            .orEmpty().filter { it.kind == "branch" || it.kind == "loop" }

        for ((ci, call) in calls.withIndex()) {
            // Returns rather than breaks, so this level stops. Callers above still add replies for
            // calls already drawn, so the list can end a few messages past MAX_MESSAGES.
            if (st.messages.size >= MAX_MESSAGES) { st.truncated = true; return }

            val target = resolved.getOrNull(ci)
            // Whitespace is collapsed and the text cut to 80 characters, e.g. "a,\n    b" becomes
            // "a, b".
            val args = call.arguments.replace(Regex("\\s+"), " ").trim().take(80)
            if (target != null && target.external) {
                // A call the language server resolved outside the project gets a lane when it is
                // held and the target is not known to be top-level code; the library is then
                // followed from there. Anything else outside is only counted as hidden.
                val owner = target.owner
                // The test is "== false" because method() returns null when the source cannot be
                // read; those calls are still drawn, and only known top-level code is hidden.
                if (owner.isBlank() || !call.held || method(target, st) == false) { st.hidden++; continue }
                val around = framesAround(caller, call, blocks, st)
                val boundary = st.external(owner, file = target.path, line = target.line)
                st.messages.add(
                    SequenceMessage(
                        id = "m${st.messages.size}",
                        from = callerLane, to = boundary, kind = "external",
                        label = "${call.name}($args)", args = args, file = caller.file,
                        line = call.line, fromId = caller.id, toId = null, depth = depth, frames = around,
                    )
                )
                val sent = st.messages.size - 1
                // Each outside call from project code starts with an empty seen set, so library
                // functions are not shared between separate outside calls.
                library(sent, target, boundary, depth + 1, maxDepth, st, mutableSetOf())
                continue
            }

            // The server's target first; otherwise the single indexed callee on this line whose
            // name matches the call.
            val callee: FlowNode? = target?.let { functionAt(it) }
                ?: edges.asSequence()
                    .filter { it.line == call.line }
                    .mapNotNull { workspace.node(it.to) }
                    .filter { it.label.substringBefore('(') == call.name || call.constructs && it.owner == call.name }
                    .distinctBy { it.id }
                    .singleOrNull()
                    ?.takeIf { believable(caller, call, it) }
            val around = framesAround(caller, call, blocks, st)
            if (callee == null) {
                // No callee known: drawn to an external lane for its receiver type, when there is one.
                val type = call.receiverType?.substringBefore('<')?.substringAfterLast('.')?.trim()
                    ?.takeIf { it.isNotBlank() }
                if (type != null && call.held) {
                    val lane = st.external(type)
                    st.messages.add(
                        SequenceMessage(
                            id = "m${st.messages.size}", from = callerLane, to = lane, kind = "external",
                            label = "${call.name}($args)", args = args, file = caller.file,
                            line = call.line, fromId = caller.id, toId = null, depth = depth, frames = around,
                        )
                    )
                    continue
                }
                st.hidden++
                continue
            }
            val toLane = st.lane(callee)
            val self = toLane == callerLane

            val callId = "m${st.messages.size}"
            st.messages.add(
                SequenceMessage(
                    id = callId, from = callerLane, to = toLane, kind = if (self) "self" else "call",
                    label = "${callee.label.substringBefore('(')}($args)",
                    args = args, file = caller.file, line = call.line,
                    fromId = caller.id, toId = callee.id, depth = depth, frames = around,
                )
            )
            // Taken before the callee is visited, because nested messages are appended after this
            // one and its reply must be linked back here.
            val sentIndex = st.messages.size - 1

            when {
                // The recursive call is drawn but not followed, which keeps the traversal finite.
                callee.id in stack ->
                    st.notes.add("${callee.owner}.${callee.label} calls back into the flow (recursion); it is drawn once.")
                // At the depth limit the call is drawn but not followed; the note is only needed
                // when the callee calls something itself.
                depth + 1 >= maxDepth -> {
                    // deepest is set only when the unfollowed callee has call edges of its own.
                    if (workspace.edges(callee.id, outgoing = true).any { it.type == "call" }) st.deepest = true
                }
                else -> {
                    stack.add(callee.id)
                    visit(callee, toLane, depth + 1, maxDepth, st, stack)
                    // Removed after the visit, so the stack holds only the current path; a callee
                    // reached again from a sibling call is followed again.
                    stack.remove(callee.id)
                }
            }

            // The reply, drawn only when the call left the caller's lane.
            if (!self) {
                val returnId = "m${st.messages.size}"
                st.messages.add(
                    SequenceMessage(
                        id = returnId, from = toLane, to = callerLane, kind = "return",
                        label = "", args = "", file = callee.file, line = callee.endLine,
                        fromId = callee.id, toId = null, depth = depth, frames = around,
                    )
                )
                // The reply is added after every nested message, and the original call is
                // rewritten to point at it.
                st.messages[sentIndex] = st.messages[sentIndex].copy(returnId = returnId)
            }
        }
    }

    // Follows the calls inside the library function [target] points at: each one the language
    // server places in outside code is drawn from [lane] and followed in turn, one level per hop.
    // Once anything was drawn, the message at index [at] gets a matching return.
    private suspend fun library(at: Int, target: CallTarget, lane: String, depth: Int, maxDepth: Int, st: State, seen: MutableSet<String>) {
        val key = "${target.path}:${target.line}"
        // seen.add doubles as the visited check and the mark, and seen.remove at the end keeps it
        // path-based. The ask cap is checked only here, so one function with many calls can carry
        // libraryAsks past MAX_LIBRARY_ASKS, e.g. 75 plus 10 gives 85.
        if (depth >= maxDepth || st.libraryAsks >= MAX_LIBRARY_ASKS || !seen.add(key) || st.messages.size >= MAX_MESSAGES) return
        val source = st.libraries[target.path] ?: read(target, st)?.also { st.libraries[target.path] = it } ?: return
        val fn = source.symbols
            .filter { it.callable && it.startLine <= target.line && target.line <= it.endLine }
            .minByOrNull { it.endLine - it.startLine } ?: return
        val calls = source.calls.filter { it.callerId == fn.id && it.held }.sortedBy { it.line }
        if (calls.isEmpty()) return
        // Counted per call site before any are resolved, whether or not they end up drawn.
        st.libraryAsks += calls.size

        // getValue does not throw here, because read() stores the text before it returns a source,
        // and only such sources are cached.
        val text = st.texts.getValue(target.path)
        val resolved = targets.of(target.path, text, calls)
        val before = st.messages.size
        for ((i, c) in calls.withIndex()) {
            if (st.messages.size >= MAX_MESSAGES) { st.truncated = true; break }
            // getOrNull because the server may return fewer answers than there are calls.
            val resolvedHere = resolved.getOrNull(i) ?: continue                 // the server did not place it
            if (!resolvedHere.external || resolvedHere.owner.isBlank()) continue
            if (method(resolvedHere, st) == false) continue            // top-level code, not drawn
            val args = c.arguments.replace(Regex("\\s+"), " ").trim().take(80)
            val to = st.external(resolvedHere.owner, file = resolvedHere.path, line = resolvedHere.line)
            st.messages.add(
                SequenceMessage(
                    id = "m${st.messages.size}", from = lane, to = to,
                    kind = if (to == lane) "self" else "external",
                    label = "${c.name}($args)", args = args, file = target.path, line = c.line,
                    fromId = "", toId = null, depth = depth,
                )
            )
            val sent = st.messages.size - 1
            library(sent, resolvedHere, to, depth + 1, maxDepth, st, seen)
        }
        // The return is drawn from the callee lane back to the sender at depth - 1, the depth of
        // the message at [at]. A function that drew nothing gets no return.
        if (st.messages.size > before) {
            val returnId = "m${st.messages.size}"
            val sent = st.messages[at]
            st.messages.add(
                SequenceMessage(returnId, sent.to, sent.from, "return", "", "",
                    target.path, fn.endLine, "", null, depth - 1)
            )
            st.messages[at] = sent.copy(returnId = returnId)
        }
        seen.remove(key)
    }

    // Whether the function at an outside target sits inside a non-callable symbol (a class or
    // similar), as opposed to top-level code. Null when its source or the function itself cannot
    // be found.
    private suspend fun method(t: CallTarget, st: State): Boolean? {
        val source = st.libraries[t.path] ?: read(t, st)?.also { st.libraries[t.path] = it } ?: return null
        val fn = source.symbols
            .filter { it.callable && it.startLine <= t.line && t.line <= it.endLine }
            .minByOrNull { it.endLine - it.startLine } ?: return null
        // True when a non-callable symbol spans the narrowest enclosing function's lines; false
        // means top-level code.
        return source.symbols.any { !it.callable && it.startLine <= fn.startLine && fn.endLine <= it.endLine }
    }

    // Fetches the source behind an outside target and parses it. Null when it cannot be read,
    // its language is unknown, or parsing fails.
    private suspend fun read(target: CallTarget, st: State): ParsedSource? {
        val text = targets.source(target.path) ?: return null
        // The last path segment of the label serves as the file name for language detection.
        val filename = target.label.substringAfterLast('/')
        // The first 4000 characters are offered for detection when the name alone is not enough.
        val language = Language.forFile(filename) { text.take(4000) } ?: return null
        val source = runCatching { SourceParser.parse(filename, language, text) }.getOrNull() ?: return null
        st.texts[target.path] = text                                       // for resolving its calls later
        return source
    }

    // The branch and loop blocks of the caller that enclose this call, outermost first, as frame
    // ids. Each frame is added to the diagram the first time a call inside it is seen.
    private fun framesAround(caller: FlowNode, call: ParsedCall, blocks: List<WalkBlock>, st: State): List<String> =
        blocks.filter { it.line <= call.line && call.line <= it.endLine && it.line != caller.startLine }
            .sortedBy { it.line }
            .map { b ->
                val id = "f:${caller.id}:${b.line}"
                // The frame id is built from the caller and the block's line, so a function
                // visited twice reuses its frames. Blocks starting on the function's own first
                // line are excluded above.
                st.frames.getOrPut(id) {
                    SequenceFrame(id, kind = if (b.kind == "loop") "loop" else "alt", title = b.title, file = caller.file, line = b.line)
                }
                id
            }

    // The narrowest callable in the index enclosing the target's line.
    private fun functionAt(target: CallTarget): FlowNode? = workspace.outline(target.path)
        .filter { it.callable && it.startLine <= target.line && target.line <= it.endLine }
        .minByOrNull { it.endLine - it.startLine }
        ?.let { workspace.node(it.id) }

    // True when the callee is a plausible target of this call: same owner, a constructor call, a
    // matching receiver type, or else a receiver whose name matches the callee's owner.
    private fun believable(caller: FlowNode, call: ParsedCall, callee: FlowNode): Boolean {
        if (callee.owner == caller.owner) return true                   // a method on the same type
        if (call.constructs) return true                                // `new Parser(...)` -> class Parser
        val type = call.receiverType?.substringBefore('<')?.substringAfterLast('.')
        if (type != null)                                               // resolved receiver type decides
            // Suffixes are accepted both ways, e.g. type "Client" against owner "HttpClient".
            return callee.owner == type || callee.owner.endsWith(type) || type.endsWith(callee.owner)
        val receiver = call.receiver?.takeIf { it != "this" && it != "self" }
        if (receiver == null)                                           // unqualified call: same file, or nothing
            // An unqualified call is accepted only within the caller's file.
            return callee.file == caller.file
        val r = receiver.lowercase()
        val o = callee.owner.lowercase()
        // Compared without case, e.g. receiver "userRepo" against owner "Repo" passes through
        // r.endsWith(o).
        return r == o || o.endsWith(r) || r.endsWith(o)
    }

    /**
     * The calls in function [id] made on a receiver (not `this`, not a constructor) on a line the
     * indexer has no call edge for: calls the diagram cannot tie to a definition.
     */
    fun valueCalls(id: String): List<ParsedCall> {
        val node = workspace.node(id) ?: return emptyList()
        val linked = workspace.edges(id, outgoing = true)
            .filter { it.type == "call" }.map { it.line }.toSet()
        // A fresh State means the file is read and parsed again on every call.
        return callsOf(node, State()).filter {
            it.line !in linked && it.receiver != null && it.receiver != "this" && !it.constructs
        }
    }

    // The call sites in this function, in order. Each file is read and parsed once per State,
    // grouped by the function that makes the calls; an unreadable or unparsable file has none.
    private fun callsOf(node: FlowNode, st: State): List<ParsedCall> {
        // Failures are cached as an empty map too, so an unreadable or unparsable file is not
        // retried within one State.
        val byCaller = st.parsed.getOrPut(node.file) {
            val text = runCatching { String(workspace.file(node.file), Charsets.UTF_8) }.getOrNull()
                ?: return@getOrPut emptyMap()
            // The text is stored before parsing, so the language server can still be asked about
            // this file even if parsing fails.
            st.texts[node.file] = text
            val source = Language.forFile(node.file.substringAfterLast('/')) { text.take(4000) }
                ?: return@getOrPut emptyMap()
            runCatching { SourceParser.parse(node.file, source, text).calls.groupBy { it.callerId } }
                .getOrElse { emptyMap() }
        }
        // sortedBy is stable, so calls on the same line keep the parser's order.
        return byCaller[node.id].orEmpty().sortedBy { it.line }
    }

    /** Functions that call something but are called by nothing inside the index: where a trace begins. */
    fun entries(limit: Int = 30): List<FlowEntry> {
        val graph = workspace.graph()
        val calls = graph.edges.filter { it.type == "call" }
        val called = calls.mapTo(HashSet()) { it.to }
        // Callee ids per caller, for counting what each entry reaches.
        val out = calls.groupBy { it.from }.mapValues { (_, es) -> es.map { it.to }.distinct() }

        // How many functions are reached from [id] within REACH_DEPTH levels of call.
        fun reach(id: String): Int {
            val seen = mutableSetOf(id)
            var frontier = listOf(id)
            repeat(REACH_DEPTH) {
                // seen.add filters out functions already counted. For example, with A calling B
                // and C, and B calling C, reach(A) is 2.
                frontier = frontier.flatMap { out[it].orEmpty() }.filter { seen.add(it) }
            }
            // Minus one so the starting function is not counted.
            return seen.size - 1
        }

        // Classes and functions that call nothing are left out, and the entries that reach the
        // most come first.
        return graph.nodes.asSequence()
            .filter { it.id !in called && out[it.id].orEmpty().isNotEmpty() && it.kind != "class" }
            .map { node ->
                val reached = reach(node.id)
                FlowEntry(
                    id = node.id,
                    label = "${node.owner}.${node.label}",
                    file = node.file, line = node.startLine, reachable = reached,
                    reason = "Nothing calls it; it reaches $reached function${if (reached == 1) "" else "s"}.",
                )
            }
            .sortedByDescending { it.reachable }
            .take(limit)
            .toList()
    }

    private class State {
        val lanes = LinkedHashMap<String, SequenceLane>()
        val messages = mutableListOf<SequenceMessage>()
        val frames = LinkedHashMap<String, SequenceFrame>()
        val notes = mutableListOf<String>()
        val parsed = HashMap<String, Map<String, List<ParsedCall>>>()
        val texts = HashMap<String, String>()             // file path -> source
        val libraries = HashMap<String, ParsedSource?>()  // external target path -> its parse, cached
        var libraryAsks = 0                               // call sites parsed out of library files, capped
        var hidden = 0
        var truncated = false
        var unplaced = false                              // the language server placed none of a function's calls
        var deepest = false

        fun lane(node: FlowNode, kind: String = "code"): String {
            val id = "lane:${node.owner}"
            // One lane per owner; the first node seen for an owner fixes the lane's file, lines
            // and kind.
            lanes.getOrPut(id) {
                SequenceLane(id, node.owner, kind, file = node.file, line = node.startLine, endLine = node.endLine)
            }
            return id
        }

        // One lane per external type, so repeated calls to it share a lane. The file and line, when
        // given, are recorded once, when the lane is created.
        fun external(type: String, file: String? = null, line: Int? = null): String {
            val id = "ext:$type"
            // LIBRARY is passed positionally as the lane's fourth argument, so every external lane
            // is marked as outside code.
            lanes.getOrPut(id) { SequenceLane(id, type, "external", LIBRARY, file, line) }
            return id
        }
    }

    companion object {
        const val MAX_MESSAGES = 300

        // How many levels of call one diagram follows by default.
        const val DEFAULT_DEPTH = 6

        // How many call sites may be parsed out of library files for one diagram.
        const val MAX_LIBRARY_ASKS = 80

        // Marks a lane as outside code.
        const val LIBRARY = "library"

        // How many levels of call an entry's reach is counted over.
        const val REACH_DEPTH = 6
    }
}
