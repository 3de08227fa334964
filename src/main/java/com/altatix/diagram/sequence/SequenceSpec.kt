/*
 * Gives the JSON schema a model fills in to draw a sequence diagram, then checks the drawing
 * against the code index and keeps only the parts that match. `check` reads the drawn messages in
 * order, keeping a call only when its cited file and line hold a call made by an indexed function.
 * It pairs each return with the latest open call between the same two lanes. Frames, lanes and
 * notes are then rebuilt from the kept messages alone. `Code` answers the file and line lookups
 * from the index's graph, and parses a file at most once to find calls that the graph's edges
 * miss.
 */
package com.altatix.diagram.sequence

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.SequenceFrame
import com.altatix.client.response.SequenceLane
import com.altatix.client.response.SequenceMessage
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SourceParser
import com.altatix.workspace.CodeIndex
import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonIntegerSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema
import tools.jackson.databind.JsonNode

/** The sequence drawing an AI model fills in, and its check against the code. */
object SequenceSpec {
    /** The JSON schema of the drawing: lanes, messages citing the file and line of each call, frames and notes. */
    fun schema(): JsonObjectSchema {
        // Every object lists all its properties as required and allows no others, so `role` is
        // always sent and an empty string stands for none.
        val lane = JsonObjectSchema.builder()
            .addStringProperty("name", "The lane's name: a class, or an outside system named by what it is and what it is used for.")
            .addEnumProperty("kind", listOf("entry", "code", "external"), "entry for the entry point's lane, code for a class of the project, external for an outside system.")
            .addStringProperty("role", "For an outside system: what it is (database, queue, cache, HTTP API, files, service); else empty.")
            .required("name", "kind", "role").additionalProperties(false).build()
        val message = JsonObjectSchema.builder()
            .addStringProperty("from", "The calling lane's name.")
            .addStringProperty("to", "The called lane's name.")
            .addStringProperty("label", "The call, as `name(arguments)`; for a return, what comes back.")
            .addEnumProperty("kind", listOf("call", "return", "async", "self"), "call; return closes a call; async is not waited for; self stays in the lane.")
            .addStringProperty("file", "The file of the call, exactly as the source header shows it.")
            .addIntegerProperty("line", "The line number of the call in that file (for a return, the call's line).")
            .required("from", "to", "label", "kind", "file", "line").additionalProperties(false).build()
        // Frame `messages` are positions in the drawn list, which is how `check` reads them.
        val frame = JsonObjectSchema.builder()
            .addEnumProperty("kind", listOf("alt", "opt", "loop", "par"), "The kind of frame.")
            .addStringProperty("label", "The code's condition or loop header.")
            .addProperty("messages", JsonArraySchema.builder().items(JsonIntegerSchema.builder().build())
                .description("The indexes (from 0) of the messages inside the frame.").build())
            .required("kind", "label", "messages").additionalProperties(false).build()
        return JsonObjectSchema.builder()
            .addProperty("lanes", JsonArraySchema.builder().items(lane).description("The lanes, left to right.").build())
            .addProperty("messages", JsonArraySchema.builder().items(message).description("The messages, in the order they happen.").build())
            .addProperty("frames", JsonArraySchema.builder().items(frame).description("The conditions and loops that change what happens.").build())
            .addProperty("notes", JsonArraySchema.builder().items(JsonStringSchema.builder().build())
                .description("One short sentence each, only where a label does not say it.").build())
            .required("lanes", "messages", "frames", "notes").additionalProperties(false).build()
    }

    /**
     * The diagram of [spec], keeping each non-return message whose file and line is a call made inside an indexed
     * function, and each return whose call was kept. Null when no message matched.
     */
    fun check(index: CodeIndex, spec: JsonNode, entryId: String): SequenceDiagram? {
        val graph = index.graph()
        val code = Code(index, graph.nodes, graph.edges)
        val drawn = spec.get("messages")?.toList().orEmpty()
        // `kept` runs parallel to `drawn`: a null slot is a dropped message. `open` holds the
        // positions of calls not yet closed by a return.
        val kept = arrayOfNulls<SequenceMessage>(drawn.size)
        val open = ArrayList<Int>()
        for ((i, m) in drawn.withIndex()) {
            val from = m.text("from")
            val to = m.text("to")
            val kind = m.text("kind").ifEmpty { "call" }
            // Ids count the messages kept so far, so the third kept message gets `m2`.
            val id = "m" + kept.count { it != null }
            if (kind == "return") {
                // A return B→A closes the latest open call A→B; a return with no such call is
                // dropped.
                val call = open.lastOrNull { drawn[it].text("from") == to && drawn[it].text("to") == from } ?: continue
                open.remove(call)
                val sent = kept[call] ?: continue
                // The call records its return's id; the return takes the call's file, line and
                // depth, with lanes and function ids swapped.
                kept[call] = sent.copy(returnId = id)
                kept[i] = SequenceMessage(id, sent.to, sent.from, kind, m.text("label"), "", sent.file, sent.line,
                    sent.toId.orEmpty(), sent.fromId, sent.depth)
                continue
            }
            // Added before matching, so a return can close a call that was then dropped, and that
            // return is dropped as well.
            open.add(i)
            val file = code.file(m.text("file")) ?: continue
            // A missing line reads as 0.
            val line = m.get("line")?.asInt(0) ?: 0
            val caller = code.caller(file, line) ?: continue
            val label = m.text("label")
            // One deeper than the latest kept call into this sender's lane, self calls aside:
            // after A→B at depth 0, B→C gets depth 1.
            val depth = kept.lastOrNull { it != null && it.kind != "return" && it.to == lane(from) && it.from != it.to }
                ?.let { it.depth + 1 } ?: 0
            // Arguments are the text between the first `(` and the last `)`: `save(user, true)`
            // gives `user, true`.
            kept[i] = SequenceMessage(id, lane(from), lane(to), kind, label,
                label.substringAfter('(', "").substringBeforeLast(')', ""), file, line, caller.id,
                code.callee(caller, line, label), depth)
        }
        // Returns alone do not make a diagram.
        if (kept.none { it != null && it.kind != "return" }) return null

        // Frames survive with their kept messages; the bigger frame is the outer one.
        val frames = spec.get("frames")?.toList().orEmpty().mapNotNull { f ->
            val inside = f.get("messages")?.toList().orEmpty().map { it.asInt(-1) }.filter { kept.getOrNull(it) != null }
            if (inside.isEmpty()) null else f to inside
        }.sortedByDescending { it.second.size }
        // A frame is placed at its first listed call, or at its first message when it holds only
        // returns.
        val framed = frames.mapIndexed { n, (f, inside) ->
            val first = inside.map { kept[it]!! }.let { ms -> ms.firstOrNull { it.kind != "return" } ?: ms.first() }
            SequenceFrame("f$n", f.text("kind").ifEmpty { "alt" }, f.text("label"), first.file, first.line) to inside.toSet()
        }
        // Each message lists every frame holding its drawn position, outermost first.
        val messages = kept.withIndex().mapNotNull { (i, m) ->
            m?.copy(frames = framed.filter { i in it.second }.map { it.first.id })
        }

        // When two lanes share a name, the later one wins.
        val defined = spec.get("lanes")?.toList().orEmpty().associateBy { lane(it.text("name")) }
        val used = messages.flatMap { listOf(it.from, it.to) }.toSet()
        // Declared lanes that are used come first, in drawn order, followed by undeclared ones in
        // order of first use; unused lanes are dropped.
        val lanes = (defined.keys.filter { it in used } + used.filter { it !in defined }).map { id ->
            val d = defined[id]
            SequenceLane(id, id.removePrefix("lane:"), d?.text("kind")?.ifEmpty { null } ?: "code", d?.text("role")?.ifEmpty { null })
        }
        // Counts returns as well: with 10 drawn and 7 kept, the note says 3.
        val dropped = drawn.size - messages.size
        val notes = spec.get("notes")?.toList().orEmpty().map { it.asString("") }.filter { it.isNotBlank() } +
            if (dropped > 0) listOf("$dropped of the drawn steps did not match a call in the code and were left out.") else emptyList()
        // The title falls back to the raw id when the index has no such node.
        val entry = index.node(entryId)
        return SequenceDiagram(
            entry = entryId,
            title = entry?.let { "${it.owner}.${it.label}" } ?: entryId,
            lanes = lanes,
            messages = messages,
            frames = framed.map { it.first },
            hiddenCalls = 0,
            notes = notes,
        )
    }

    private fun lane(name: String) = "lane:$name"

    /**
     * A missing field reads as an empty string.
     */
    private fun JsonNode.text(name: String) = get(name)?.asString("")?.trim().orEmpty()

    /** The indexed functions and their calls, by file and line; a file's calls outside the edges are parsed once. */
    private class Code(private val index: CodeIndex, nodes: List<FlowNode>, edges: List<FlowEdge>) {
        private val nodes = nodes.associateBy { it.id }
        private val files = nodes.mapTo(HashSet()) { it.file }
        // Only `call` edges are kept, keyed by the caller's file and line; an edge from an
        // unindexed node gets a null file and never matches.
        private val edges = edges.filter { it.type == "call" }.groupBy { this.nodes[it.from]?.file to it.line }
        private val parsed = HashMap<String, Map<Int, List<String>>>()

        /** The indexed file [cited] names: the same path, or the one path it ends (or is the end of). */
        fun file(cited: String): String? {
            // `./src/A.kt` becomes `src/A.kt`. A suffix match in either direction must be unique,
            // so `A.kt` against both `src/A.kt` and `test/A.kt` gives null.
            val path = cited.removePrefix("./")
            if (path in files) return path
            return files.filter { path.endsWith("/$it") || it.endsWith("/$path") }.singleOrNull()
        }

        /** The indexed function that makes a call on [line] of [file]. */
        fun caller(file: String, line: Int): FlowNode? {
            // When several functions hold a call on this line, the one with the fewest lines wins.
            edges[file to line]?.mapNotNull { nodes[it.from] }?.minByOrNull { it.endLine - it.startLine }?.let { return it }
            // An unknown language or a failed parse is stored as an empty map, so the file is not
            // read again.
            val calls = parsed.getOrPut(file) {
                runCatching {
                    val text = String(index.file(file), Charsets.UTF_8)
                    val language = Language.forFile(file.substringAfterLast('/')) { text.take(4000) } ?: return@runCatching emptyMap()
                    SourceParser.parse(file, language, text).calls.groupBy({ it.line }, { it.callerId })
                }.getOrElse { emptyMap() }
            }
            // Caller ids that are not indexed are skipped.
            return calls[line].orEmpty().mapNotNull { nodes[it] }.minByOrNull { it.endLine - it.startLine }
        }

        /** The function [caller] calls on [line]: the only one, or the one [label] names. */
        fun callee(caller: FlowNode, line: Int, label: String): String? {
            val targets = edges[caller.file to line].orEmpty().filter { it.from == caller.id }.mapNotNull { nodes[it.to] }.distinctBy { it.id }
            // With no target or a single one, the label is not consulted.
            if (targets.size <= 1) return targets.singleOrNull()?.id
            // The last identifier before `(`: `repo.save(user)` gives `save`, and it must match
            // exactly one target's name, else null.
            val name = Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(label.substringBefore('(')).lastOrNull()?.value
            return targets.singleOrNull { it.label.substringBefore('(') == name }?.id
        }
    }
}
