/*
 * Parses each given source file once, keeps its symbols as graph nodes, and links every parsed
 * call to the callables it can mean, filling outgoing and incoming edge maps that all later
 * queries read. Construction runs in two passes: first every symbol of every file is registered,
 * then calls are resolved, so a call can reach a function in a file parsed later. Queries about a
 * symbol's body or a file's lines go back to disk through file(), while nodes and edges stay as
 * built.
 */
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.Language
import com.altatix.sourceparser.ParsedCall
import com.altatix.sourceparser.ParsedSource
import com.altatix.sourceparser.ParsedSymbol
import com.altatix.sourceparser.SourceParser
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import java.nio.file.Files
import java.nio.file.Path

/** A source file of the folder: its path relative to the root ('/'-separated), language and text. */
internal class SourceFile(val path: String, val language: Language, val text: String)

/**
 * The [CodeIndex] of parsed [files] under [root], built once: symbols, nodes and call edges never change
 * afterwards, so reads need no locking.
 */
internal class SourceIndex(private val root: Path, files: List<SourceFile>) : CodeIndex {
    /**
     * Keyed by the root-relative path; language() also uses it to tell indexed files from others.
     */
    private val languages = HashMap<String, Language>()
    /**
     * Symbols and nodes share ids because init adds to both together, so every symbol id also has
     * a node, which structure() relies on. Order follows the file list and then each file's parse
     * order, and for a repeated id the first symbol kept wins.
     */
    private val symbols = LinkedHashMap<String, ParsedSymbol>()
    private val nodes = LinkedHashMap<String, FlowNode>()
    /**
     * Keyed by caller id; incoming is keyed by callee id and keeps each edge with the call that
     * made it, so references() can read storedIn.
     */
    private val outgoing = HashMap<String, MutableList<FlowEdge>>()
    private val incoming = HashMap<String, MutableList<Pair<FlowEdge, ParsedCall>>>()
    private val allEdges = ArrayList<FlowEdge>()

    init {
        // A file the parser rejects is dropped from the index without failing the others.
        val parsed = files.mapNotNull { f ->
            runCatching { SourceParser.parse(f.path, f.language, f.text) }.getOrNull()?.let { f to it }
        }
        for ((f, source) in parsed) {
            languages[f.path] = f.language
            for (s in source.symbols) {
                symbols.putIfAbsent(s.id, s)
                nodes.putIfAbsent(s.id, node(s, f))
            }
        }
        // Only callables can be call targets; grouping by bare name matches a call by name first,
        // and targets() narrows it afterwards.
        val byName = symbols.values.filter { it.callable }.groupBy { it.name }
        val constructors = symbols.values.filter { it.kind == "constructor" }
        for ((_, source) in parsed) link(source, byName, constructors)
    }

    /** The files indexed, with their language. */
    val files: Map<String, Language> get() = languages

    /** Every indexed symbol, classes included. */
    val all: Collection<ParsedSymbol> get() = symbols.values

    override fun node(id: String): FlowNode? = nodes[id]

    /**
     * Both directions hand back the same edge objects; incoming entries are stripped of their
     * call.
     */
    override fun edges(id: String, outgoing: Boolean): List<FlowEdge> =
        if (outgoing) this.outgoing[id].orEmpty() else incoming[id].orEmpty().map { it.first }

    override fun references(id: String): References? {
        // An unknown id gives null, while a known function nobody calls gives References with no
        // sites; sites follow the incoming list in the same order that edges(id, false) returns.
        if (id !in nodes) return null
        return References(incoming[id].orEmpty().map { (edge, call) ->
            ReferenceSite(edge.from, nodes[edge.from]?.label.orEmpty(), call.storedIn)
        })
    }

    override fun graph(): FlowGraph = FlowGraph(nodes.values.toList(), allEdges)

    override fun file(path: String): ByteArray = Files.readAllBytes(resolve(path))

    override fun lines(path: String, from: Int, to: Int): CodeSpanResponse? {
        val text = runCatching { String(file(path), Charsets.UTF_8) }.getOrNull() ?: return null
        val all = text.lines()
        val first = from.coerceAtLeast(1)
        val last = to.coerceAtMost(all.size)
        if (first > last) return null
        return CodeSpanResponse(path, language(path, text)?.id.orEmpty(), first, last, all.subList(first - 1, last).joinToString("\n"))
    }

    /**
     * An unreadable file, an unknown language or a parser failure each give an empty list rather
     * than an error.
     */
    override fun outline(path: String): List<ParsedSymbol> {
        val text = runCatching { String(file(path), Charsets.UTF_8) }.getOrNull() ?: return emptyList()
        val language = language(path, text) ?: return emptyList()
        // A path inside the folder is parsed under its relative name, so the ids match the index's.
        val name = relative(path)
        return runCatching { SourceParser.parse(name, language, text).symbols }.getOrElse { emptyList() }
    }

    override fun structure(id: String): WalkStructureResponse? {
        // Only callables have a structure; classes and unknown ids give null.
        val symbol = symbols[id]?.takeIf { it.callable } ?: return null
        val node = nodes.getValue(id)
        val blocks = runCatching {
            val tree = SyntaxParser.parse(node.language, String(file(node.file), Charsets.UTF_8))
            val language = languages.getValue(node.file)
            val same = tree.root.walk().filter { it.startLine == symbol.startLine && it.endLine == symbol.endLine }.toList()
            val function = same.firstOrNull { it.kind in language.functions } ?: same.firstOrNull()
                ?: tree.root.walk()
                    .filter { it.kind in language.functions && it.startLine <= symbol.startLine && it.endLine >= symbol.endLine }
                    .minByOrNull { it.endLine - it.startLine }
            // Every branch or loop node inside the function, nested ones included, becomes one
            // block; kind() skips all other kinds.
            function?.walk()?.mapNotNull { n -> kind(n)?.let { WalkBlock(it, n.startLine, n.endLine, tree.firstLine(n, 80)) } }?.toList()
        }.getOrNull().orEmpty()
        return WalkStructureResponse(id, node.file, node.language, node.startLine, node.endLine, symbol.parameters, blocks)
    }

    private fun kind(n: SyntaxNode): String? = when (n.kind) {
        in BRANCHES -> "branch"
        in LOOPS -> "loop"
        else -> null
    }

    /** Adds the call edges of [source]: each call to every callable its name (and receiver) can mean. */
    private fun link(source: ParsedSource, byName: Map<String, List<ParsedSymbol>>, constructors: List<ParsedSymbol>) {
        for (call in source.calls) {
            // Calls made outside a callable, or from an unknown caller id, add no edge.
            val caller = symbols[call.callerId]?.takeIf { it.callable } ?: continue
            // One call can yield several edges when its name stays ambiguous after narrowing.
            for (target in targets(call, caller, byName, constructors)) {
                val edge = FlowEdge(caller.id, target.id, "call", call.line)
                outgoing.getOrPut(caller.id) { ArrayList() }.add(edge)
                incoming.getOrPut(target.id) { ArrayList() }.add(edge to call)
                allEdges.add(edge)
            }
        }
    }

    private fun targets(
        call: ParsedCall,
        caller: ParsedSymbol,
        byName: Map<String, List<ParsedSymbol>>,
        constructors: List<ParsedSymbol>,
    ): List<ParsedSymbol> {
        // Only the last segment of a qualified name is matched, so "a.b.reserve" and
        // "Foo::reserve" both look up "reserve".
        val name = call.name.substringAfterLast('.').substringAfterLast("::")
        // A constructor call goes to every constructor of a type with that name, whatever its
        // receiver.
        if (call.constructs) return constructors.filter { owns(it.owner, name) }
        val candidates = byName[name].orEmpty()
        if (candidates.isEmpty()) return candidates
        // With a known receiver type the candidates are cut to that type with no fallback, so a
        // type that owns none of them gives no edge. Without one the order is: same owner as the
        // caller, then same file (the id part before '#'), then every callable of that name.
        // Example: total() called without a receiver from Cart.checkout, with Cart.total and
        // Order.total indexed, links only Cart.total.
        val type = if (call.receiver == "this" || call.receiver == "self") caller.owner else call.receiverType?.let(::simpleType)
        if (type != null) return candidates.filter { owns(it.owner, type) }
        candidates.filter { it.owner == caller.owner }.let { if (it.isNotEmpty()) return it }
        val file = caller.id.substringBefore('#')
        candidates.filter { it.id.substringBefore('#') == file }.let { if (it.isNotEmpty()) return it }
        return candidates
    }

    private fun node(s: ParsedSymbol, f: SourceFile): FlowNode {
        // Callables are labelled with their parameter names, such as total(a, b); every other
        // symbol gets kind "class".
        val label = if (s.callable) "${s.name}(${s.parameters.joinToString(", ") { it.name }})" else s.name
        val kind = if (s.callable) s.kind else "class"
        return FlowNode(s.id, kind, s.owner, label, f.path, f.language.id, s.startLine, s.endLine)
    }

    private fun language(path: String, text: String): Language? =
        languages[path] ?: Language.forFile(path.substringAfterLast('/')) { text.take(4000) }

    /**
     * Relative paths are taken from the root; absolute ones are used as they are.
     */
    private fun resolve(path: String): Path = Path.of(path).let { if (it.isAbsolute) it else root.resolve(it) }

    /**
     * An absolute path under the root becomes root-relative with '/' separators, so root /w and
     * /w/src/A.kt give src/A.kt; any other path comes back unchanged.
     */
    private fun relative(path: String): String {
        val p = Path.of(path)
        if (!p.isAbsolute) return path
        val absoluteRoot = root.toAbsolutePath().normalize()
        val normal = p.normalize()
        return if (normal.startsWith(absoluteRoot)) absoluteRoot.relativize(normal).joinToString("/") else path
    }

    /**
     * owns needs the dot, so owner Shop.Cart owns Cart while MyCart does not.
     */
    companion object {
        /**
         * Syntax node kinds that structure() counts as branches and, below, as loops.
         */
        val BRANCHES = setOf(
            "if_statement", "if_expression", "when_expression", "switch_statement", "switch_expression",
            "expression_switch_statement", "type_switch_statement", "match_expression", "match_statement",
        )
        val LOOPS = setOf(
            "for_statement", "enhanced_for_statement", "for_in_statement", "for_expression", "while_statement",
            "while_expression", "do_statement", "do_while_statement", "loop_expression",
        )

        /** `Map<K, V>`, `&mut pkg::Cart`, `*Cart`, `Cart?` -> the last plain name before any generics. */
        fun simpleType(type: String): String? =
            Regex("[A-Za-z_][A-Za-z0-9_]*").findAll(type.substringBefore('<')).lastOrNull()?.value

        /** True when [owner] (a class chain such as `Outer.Inner`) is the type named [name]. */
        fun owns(owner: String, name: String) = owner == name || owner.endsWith(".$name")
    }
}
