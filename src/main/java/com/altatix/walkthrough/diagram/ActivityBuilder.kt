/*
 * Turns one function's parsed syntax tree into a flowchart of nodes and edges inside an
 * ActivityDiagram. The public build looks the symbol up in the CodeIndex and parses it through
 * Evaluator. The internal build then adds a Start node, walks the body through Graph and links
 * every path that falls off the end to an End node. Graph turns each statement into a Frag: an
 * entry node plus the open exits that still need a successor. sequence chains fragments by linking
 * one fragment's exits to the next fragment's entry, and a stack of Breakable records lets break
 * and continue find the innermost loop or switch around them.
 */
package com.altatix.walkthrough.diagram

import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.ActivityEdge
import com.altatix.client.response.ActivityNode
import com.altatix.client.response.WalkBlock
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import com.altatix.walkthrough.eval.Evaluator
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.workspace.CodeIndex

/** Builds an activity diagram (flowchart) from a function's control flow. */
class ActivityBuilder(private val workspace: CodeIndex) {
    /**
     * Built once per builder and reused by every build call.
     */
    private val evaluator = Evaluator(workspace)
    /**
     * Returns null when the index has no structure or no node for the symbol. If the body cannot
     * be parsed, it returns a diagram with supported = false and one note. The label joins owner
     * and name with a dot, so owner Foo and label bar give Foo.bar.
     */
    fun build(symbolId: String): ActivityDiagram? {
        val structure = workspace.structure(symbolId) ?: return null
        val node = workspace.node(symbolId) ?: return null
        val label = "${node.owner}.${node.label}"
        // Prepared before parsing so the failure path can return it directly; it passes only the
        // source span, supported = false and the note, with no nodes or edges.
        val abort = ActivityDiagram(
            symbolId, label, structure.file, structure.language,
            structure.startLine, structure.endLine, supported = false,
            notes = listOf("The body of this ${structure.language} function could not be found in its syntax tree. Rescan if the file changed."),
        )
        val loaded = evaluator.parse(structure) ?: return abort
        return build(symbolId, label, loaded)
    }

    /** Builds from an already parsed body. */
    internal fun build(symbolId: String, label: String, loaded: Evaluator.Parsed): ActivityDiagram {
        val structure = loaded.structure
        val blocks = structure.blocks
        // Outgoing call edges are keyed by source line, so a statement can find its callee from
        // its start line alone.
        val calls = workspace.edges(symbolId, outgoing = true)
            .filter { it.type == "call" }
            .groupBy { it.line }
        // The resolver answers only when exactly one distinct target node sits on the line. A line
        // calling foo() and bar() gets no callee, while two edges to the same foo collapse to one.
        val graph = Graph(loaded.tree, blocks) { line ->
            calls[line].orEmpty().mapNotNull { workspace.node(it.to) }.distinctBy { it.id }.singleOrNull()
                ?.let { it.id to "${it.owner}.${it.label}" }
        }
        // Start is always the first node added, so its id is n0; it covers only the function's
        // first line, cut to 120 characters.
        val entry = graph.add("start", "Start", loaded.tree.firstLine(loaded.function, 120),
            loaded.function.startLine, loaded.function.startLine)
        val body = loaded.body
        // Expression-bodied functions are drawn as one returned value: either the body is not a
        // container, or it is a Kotlin function_body whose text starts with =. So `fun f() = if
        // (a) 1 else 2` becomes a decision with two return nodes. Block bodies are flattened into
        // statements and chained.
        val exits = if (body.kind !in Interpreter.CONTAINERS ||
            (body.kind == "function_body" && loaded.tree.text(body).trimStart().startsWith("="))
        ) graph.returnValue(body.firstNamed() ?: body, body)
        else graph.sequence(graph.statements(body))
        // A null fragment means no statement drew a node, as with an empty body or one holding
        // only empty or pass statements, so Start links straight to End.
        if (exits == null) {
            val only = graph.add("end", "End", "", loaded.function.endLine, loaded.function.endLine)
            graph.link(entry, only)
        } else {
            graph.link(entry, exits.entry)
            // End is added only when some path falls off the body. If every path returns or
            // throws, those nodes are the terminals and no End node appears.
            if (exits.exits.isNotEmpty()) {
                val end = graph.add("end", "End", "", loaded.function.endLine, loaded.function.endLine)
                for (exit in exits.exits) graph.link(exit.from, end, exit.label, exit.kind)
            }
        }
        // The same note can be added by several nested sequences, so the notes are deduplicated
        // here.
        return ActivityDiagram(
            symbolId, label, structure.file, structure.language, structure.startLine, structure.endLine,
            supported = true, nodes = graph.nodes, edges = graph.edges,
            notes = graph.notes.distinct(),
        )
    }

    /**
     * An open edge: the node it leaves from, plus the label and kind it will carry once its target
     * is known.
     */
    private data class Exit(val from: String, val label: String = "", val kind: String = "next")
    /**
     * Entry is the first node of a statement's drawing; exits are the paths that fall through to
     * whatever comes next. An empty list means control never falls out, as after return, throw,
     * break or continue.
     */
    private class Frag(val entry: String, val exits: List<Exit>)
    /**
     * One enclosing loop or switch: continue links to continueTo, and break exits pile up in
     * breaks until the loop or switch adds them to its own exits.
     */
    private class Breakable(val continueTo: String?, val breaks: MutableList<Exit> = mutableListOf())

    /**
     * Builds one diagram by appending only; node and edge ids come from list sizes, so removing an
     * entry would let ids repeat.
     */
    private class Graph(
        val tree: SyntaxTree,
        val blocks: List<WalkBlock>,
        val resolve: (Int) -> Pair<String, String>?,
    ) {
        val nodes = mutableListOf<ActivityNode>()
        val edges = mutableListOf<ActivityEdge>()
        val notes = mutableListOf<String>()
        /**
         * Pushed before a loop or switch body is walked and popped right after it, so the last
         * entry is always the innermost construct.
         */
        private val breakables = ArrayDeque<Breakable>()
        fun add(kind: String, title: String, text: String, line: Int, endLine: Int, callee: Pair<String, String>? = null): String {
            // Ids are positional: n0, n1 and so on. Titles are cut to 90 characters and texts to
            // 140.
            val id = "n${nodes.size}"
            nodes += ActivityNode(id, kind, title.take(90), text.take(140), line, endLine, callee?.first, callee?.second)
            return id
        }

        fun link(from: String, to: String, label: String = "", kind: String = "next") {
            // Edge ids follow the same positional scheme, e0, e1 and so on.
            edges += ActivityEdge("e${edges.size}", from, to, label, kind)
        }

        private fun connect(exits: List<Exit>, to: String) {
            for (exit in exits) link(exit.from, to, exit.label, exit.kind)
        }

        /** Several live exits rejoin at a merge point instead of fanning into the next step. */
        private fun merged(exits: List<Exit>, line: Int): List<Exit> {
            // With three open exits, all three link into one merge node, and a single unlabeled
            // next exit replaces them. With zero or one exit there is nothing to join.
            if (exits.size <= 1) return exits
            val merge = add("merge", "", "", line, line)
            connect(exits, merge)
            return listOf(Exit(merge))
        }

        /**
         * Nested containers are flattened recursively, so a block inside a block yields its
         * statements inline; comment nodes are dropped.
         */
        fun statements(container: SyntaxNode): List<SyntaxNode> =
            container.children.filterNot { it.isComment }.flatMap {
                if (it.kind in Interpreter.CONTAINERS) statements(it) else listOf(it)
            }

        /**
         * Normalizes a branch body: a missing body is empty, a container yields its statements,
         * and a lone statement or expression stands by itself.
         */
        private fun body(node: SyntaxNode?): List<SyntaxNode> = when {
            node == null -> emptyList()
            node.kind in Interpreter.CONTAINERS -> statements(node)
            else -> listOf(node)
        }

        fun sequence(statements: List<SyntaxNode>): Frag? {
            var entry: String? = null
            var exits = emptyList<Exit>()
            for ((i, s) in statements.withIndex()) {
                // The limit counts every node in the diagram, not just this sequence. It is
                // checked before each statement, so the total can pass 250 by the nodes of the
                // statement being drawn.
                if (nodes.size > MAX_NODES) {
                    notes += "The function is long; the diagram stops after $MAX_NODES steps."
                    break
                }
                // Statements that draw nothing, such as empty or pass statements, are skipped
                // without breaking the chain.
                val fragment = statement(s) ?: continue
                // The first fragment sets the entry; each later one receives all open exits of the
                // one before it.
                if (entry == null) entry = fragment.entry else connect(exits, fragment.entry)
                exits = fragment.exits
                // A fragment with no exits ends the path. Later statements are not drawn, and a
                // note is added only if a statement actually follows.
                if (exits.isEmpty()) {
                    if (i < statements.lastIndex)
                        notes += "Code after line ${s.endLine} cannot be reached on this path and is not drawn."
                    break
                }
            }
            // Null when nothing was drawn; callers treat this as an empty branch and use the
            // decision itself as the exit.
            return entry?.let { Frag(it, exits) }
        }

        /** First code line of the node, without a trailing brace. */
        private fun first(node: SyntaxNode) = tree.firstLine(node, 140).removeSuffix("{").trim()

        /**
         * A walk block with exactly this span supplies the title. Action and call nodes accept a
         * block of kind assign, statement or call; other kinds must match by name.
         */
        private fun title(node: SyntaxNode, kind: String): String {
            val kinds = if (kind == "action" || kind == "call") setOf("assign", "statement", "call") else setOf(kind)
            val block = blocks.firstOrNull { it.line == node.startLine && it.endLine == node.endLine && it.kind in kinds }
            if (block != null) return block.title
            // A throw without a matching block takes the thrown type from its text, so `throw new
            // IllegalStateException(msg)` gives Throw IllegalStateException. Anything else falls
            // back to the first line.
            if (kind == "throw") "\\b(?:throw|raise)\\s+(?:new\\s+)?([A-Za-z_][\\w.]*)".toRegex()
                .find(tree.text(node))?.groupValues?.get(1)?.let { return "Throw $it" }
            return first(node)
        }

        /**
         * True when the node or any node beneath it, as walk yields them, is one of CALL_KINDS.
         */
        private fun isCall(node: SyntaxNode) = node.walk().any { it.kind in CALL_KINDS }

        /**
         * Maps grammar node kinds to fragment builders; any kind not listed is drawn as a single
         * action or call node.
         */
        private fun statement(s: SyntaxNode): Frag? = when (s.kind) {
            "if_statement", "if_expression" -> ifElse(s)
            "guard_statement" -> guard(s)

            "when_expression" -> whenCases(s, returning = false)
            "switch_statement", "switch_expression", "expression_switch_statement", "match_statement", "match_expression" -> switchCases(s)

            "for_statement", "enhanced_for_statement", "for_in_statement", "for_expression" -> loopStatement(s)
            "while_expression", "loop_expression" -> loopStatement(s)
            "while_statement" -> loopStatement(s)
            "do_statement" ->
                if (s.children.any { it.kind == "catch_block" }) tryCatch(s)   // do with catch blocks is a try
                else {
                    // otherwise only its block is walked
                    val block = s.children.firstOrNull { it.kind in Interpreter.CONTAINERS }
                    sequence(body(block))
                }

            "repeat_while_statement", "do_while_statement" -> loop(s, condition = null)

            "return_statement", "return_expression" -> returnValue(s.firstNamed(), s)
            // Statement kinds that cover several jumps are told apart by their leading keyword.
            "control_transfer_statement" -> transfer(s, s.field("result"))
            "jump_expression" -> transfer(s, s.firstNamed())
            "break_statement", "break_expression" -> jump(s, isBreak = true)
            "continue_statement", "continue_expression" -> jump(s, isBreak = false)
            "throw_statement", "raise_statement" -> throwFrag(s)
            "try_statement" -> tryOrAction(s)
            "try_expression" ->
                // a try used as an operator stays one action
                if (s.children.any { it.kind == "try_operator" }) action(s) else tryCatch(s)
            "expression_statement" -> expressionStatement(s)

            "empty_statement", "pass_statement" -> null
            else -> action(s)
        }

        /** An expression statement wrapping an if/when/switch is walked as that construct. */
        private fun expressionStatement(s: SyntaxNode): Frag =
            s.firstNamed()?.let { inner ->
                if (inner.kind in setOf("if_expression", "when_expression", "switch_expression", "match_expression",
                        "for_expression", "while_expression", "loop_expression", "return_expression", "break_expression",
                        "continue_expression")) statement(inner)
                else action(s)
            } ?: action(s)

        /** Picks return, throw, break or continue from the statement's leading keyword. */
        private fun transfer(s: SyntaxNode, value: SyntaxNode?): Frag {
            // Only the leading keyword decides the jump; text that starts with none of them is
            // drawn as an ordinary action.
            val text = tree.text(s).trimStart()
            return when {
                text.startsWith("return") -> returnValue(value, s)
                text.startsWith("throw") -> throwFrag(s)
                text.startsWith("break") -> jump(s, isBreak = true)
                text.startsWith("continue") -> jump(s, isBreak = false)
                else -> action(s)
            }
        }

        /**
         * A throw ends its path, so the fragment has no exits.
         */
        private fun throwFrag(s: SyntaxNode) =
            Frag(add("throw", title(s, "throw"), first(s), s.startLine, s.endLine), emptyList())

        /**
         * A try node with a try_operator child is drawn as one action; any other becomes a
         * try/catch diagram.
         */
        private fun tryOrAction(s: SyntaxNode) =
            if (s.children.any { it.kind == "try_operator" }) action(s) else tryCatch(s)

        /** Only while loops pass a condition: the `condition` field, else the first child. */
        private fun loopStatement(s: SyntaxNode): Frag {
            // For every other loop kind the condition passed on is null, and loop picks its labels
            // from the kind and the condition field.
            val isWhile = s.kind == "while_statement"
            s.field("condition")?.takeIf { isWhile }?.let { return loop(s, it) }
            return loop(s, s.children.firstOrNull().takeIf { isWhile })
        }

        private fun action(s: SyntaxNode): Frag {
            // The callee is looked up by the statement's start line, so a call that begins on a
            // later line of a multi-line statement gets no callee.
            val callee = if (isCall(s)) resolve(s.startLine) else null
            val kind = if (isCall(s)) "call" else "action"
            val id = add(kind, title(s, kind), first(s), s.startLine, s.endLine, callee)
            return Frag(id, listOf(Exit(id)))
        }

        private fun ifElse(s: SyntaxNode): Frag {
            // Falls back first to a container child that is neither the condition nor an
            // identifier, then to the second child.
            val consequence = s.field("consequence")
                ?: s.children.firstOrNull { it.field != "condition" && it.kind != "simple_identifier" && it.kind in Interpreter.CONTAINERS }
                ?: s.children.getOrNull(1)
            val decision = add("decision", "Check ${condition(s, consequence)}", first(s), s.startLine, s.startLine)
            // Alternatives come from the alternative field first. An if_expression may instead use
            // its third child, and other forms use the node right after an else keyword.
            val branches = s.fields("alternative").ifEmpty {
                val second = s.children.getOrNull(2)?.takeIf { it !== consequence && s.kind == "if_expression" }
                listOfNotNull(second)
            }.ifEmpty {
                // Otherwise the branch is the node after an `else` keyword.
                val elseAt = s.children.indexOfFirst { it.kind == "else" }
                listOfNotNull(if (elseAt >= 0) s.children.getOrNull(elseAt + 1) else null)
            }
            // An empty then block leaves the decision itself as the yes exit, so an if with empty
            // branches yields two exits from the decision, which merge joins at the statement's
            // end line.
            return Frag(decision, merged(buildList {
                val then = sequence(body(consequence))
                if (then != null) {
                    link(decision, then.entry, "yes", "branch")
                    addAll(then.exits)
                } else add(Exit(decision, "yes", "branch"))
                addAll(otherwise(decision, branches))
            }, s.endLine))
        }

        private fun condition(s: SyntaxNode, body: SyntaxNode?): String {
            // With one condition field its text is used; otherwise the first child is tried.
            val conditions = s.fields("condition")
            var node = conditions.singleOrNull() ?: s.children.firstOrNull()
            // Several conditions or an `if let` binding: slice the header text instead.
            if (conditions.size > 1 || node?.kind == "value_binding_pattern") node = null
            // The fallback slices the raw header bytes from the statement start up to the body,
            // dropping the if or guard keyword and any trailing brace.
            val raw = node?.let { tree.text(it) }
                ?: String(tree.bytes, s.startByte, (body?.startByte ?: s.endByte) - s.startByte)
                    .trim().removePrefix("if").removePrefix("guard").removeSuffix("{").trim()
            // Whitespace collapses and outer parentheses go, so `if (a &&\n b) {` reads Check a &&
            // b; the result is cut to 70 characters and never left blank.
            return raw.replace("\\s+".toRegex(), " ").trim().removeSurrounding("(", ")").take(70).ifBlank { "a condition" }
        }

        private fun guard(s: SyntaxNode): Frag {
            // The last container child is the else block; its start, or the else keyword before
            // it, bounds the condition text.
            val otherwise = s.children.lastOrNull { it.kind in Interpreter.CONTAINERS }
            val node = s.children.firstOrNull { it.kind == "else" } ?: otherwise
            val decision = add("decision", "Check ${condition(s, node)}", first(s), s.startLine, s.startLine)
            // The yes path continues past the guard untouched, and the else block runs on the no
            // path. When that block returns or throws, only the yes exit is left and no merge node
            // is added.
            return Frag(decision, merged(buildList {
                add(Exit(decision, "yes", "branch"))
                val rest = sequence(body(otherwise))
                if (rest != null) {
                    link(decision, rest.entry, "no", "branch")
                    addAll(rest.exits)
                } else add(Exit(decision, "no", "branch"))
            }, s.endLine))
        }

        /**
         * Draws the no side of a decision. With no alternatives, the decision's no edge stays open
         * for the caller.
         */
        private fun otherwise(decision: String, branches: List<SyntaxNode>): List<Exit> {
            val node = branches.firstOrNull() ?: return listOf(Exit(decision, "no", "branch"))
            // A Python elif_clause becomes a chained decision reached over the no edge. The
            // remaining branches recurse from it, so if/elif/elif/else forms a ladder of decisions
            // whose exits all return to the caller.
            if (node.kind == "elif_clause") {
                val cond = node.field("condition")?.let { tree.text(it).trim().take(70) } ?: "a condition"
                val next = add("decision", "Check $cond", first(node), node.startLine, node.startLine)
                connect(listOf(Exit(decision, "no", "branch")), next)
                return buildList {
                    val then = sequence(body(node.field("consequence")))
                    if (then != null) {
                        link(next, then.entry, "yes", "branch")
                        addAll(then.exits)
                    } else add(Exit(next, "yes", "branch"))
                    addAll(otherwise(next, branches.drop(1)))
                }
            }
            // An else_clause uses its body field when present, otherwise its own statements.
            val body = if (node.kind == "else_clause")
                node.field("body")?.let { body(it) } ?: statements(node)
            else body(node)
            val rest = sequence(body)
            return if (rest == null) listOf(Exit(decision, "no", "branch"))
            else buildList {
                link(decision, rest.entry, "no", "branch")
                addAll(rest.exits)
            }
        }

        /** One branch per `when` entry; with `returning`, each branch ends in a return. */
        private fun whenCases(s: SyntaxNode, returning: Boolean): Frag {
            // The subject text, if any, names the decision as Match x; a subject-less when is
            // titled Which case?.
            val subject = s.child("when_subject")?.let {
                tree.text(it).trim()
            }
            val decision = add("decision", if (subject != null) "Match $subject" else "Which case?",
                first(s), s.startLine, s.startLine)
            val exits = mutableListOf<Exit>()
            var catchAll = false
            for (entry in s.children.filter { it.kind == "when_entry" }) {
                val conditions = entry.children.filter { it.kind == "when_condition" }
                // An entry without when_condition children is the else branch and counts as a
                // catch-all. Other labels join their conditions, so 1, 2 -> reads "1, 2", cut to
                // 40 characters.
                val label = if (conditions.isEmpty()) "else".also { catchAll = true }
                else conditions.joinToString(", ") { tree.text(it).trim() }.take(40)
                val body = entry.child("control_structure_body")
                // In returning mode each branch's last expression becomes a return, so every
                // branch ends there; otherwise the branch body is chained as statements.
                val rest = if (returning) body?.let { returnValue(lastExpression(it), it) }
                else sequence(this.body(body))
                if (rest == null) exits += Exit(decision, label, "branch")
                else {
                    link(decision, rest.entry, label, "branch")
                    exits += rest.exits
                }
            }
            // Without an else entry, control may match nothing, so an open "no case" exit is
            // added. Returning whens get none, since every branch already returns.
            if (!catchAll && !returning) exits += Exit(decision, "no case", "branch")
            return Frag(decision, merged(exits, s.endLine))
        }

        /** Last statement of a branch body, or the body itself. */
        private fun lastExpression(body: SyntaxNode): SyntaxNode? =
            this.body(body).lastOrNull() ?: body

        private fun switchCases(s: SyntaxNode): Frag {
            val subject = (s.field("condition") ?: s.field("value") ?: s.children.firstOrNull())?.let {
                tree.text(it).trim().removeSurrounding("(", ")").take(50)
            } ?: "a value"
            val decision = add("decision", "Switch on $subject", first(s), s.startLine, s.startLine)
            // If there are no case nodes directly under the switch, the cases are looked up in its
            // body field or last child.
            val block = if (s.children.any { it.kind in CASE_KINDS }) s   // cases sit directly under the switch
                else s.field("body") ?: s.children.lastOrNull()
            // The switch inherits the enclosing loop's continue target, so continue inside a case
            // still links to that loop head while break only leaves the switch.
            val breaks = Breakable(breakables.lastOrNull()?.continueTo)
            breakables += breaks
            val exits = mutableListOf<Exit>()
            var catchAll = false
            for (case in block?.children.orEmpty().filter { it.kind in CASE_KINDS }) {
                // The label is the case header up to `:` or `->`.
                val label = tree.firstLine(case, 40).substringBefore("=>").substringBefore(":").substringBefore("->").trim().ifBlank { "case" }
                // The label is cut at =>, : or ->, so `case 1 -> foo()` gives case 1. A label
                // starting with default, or a bare `_` pattern, counts as a catch-all.
                if (label.startsWith("default") || label.removePrefix("case ") == "_") catchAll = true
                // Header parts and pattern fields are dropped. A value field is dropped too,
                // except in a match_arm, where it holds the arm's body.
                val statements = case.children
                    .filterNot { it.isComment || it.kind in setOf("switch_label", "case", "default", "switch_pattern", "default_keyword", "case_pattern") ||
                        it.field == "pattern" || it.field == "value" && case.kind != "match_arm" }
                    .flatMap { if (it.kind in Interpreter.CONTAINERS) statements(it) else listOf(it) }
                val rest = sequence(statements)
                if (rest == null) exits += Exit(decision, label, "branch")
                else {
                    link(decision, rest.entry, label, "branch")
                    exits += rest.exits
                }
            }
            // Popped before building the exits, so breaks collected inside the cases join the
            // switch's exits and reach the next statement.
            breakables.removeLast()
            if (!catchAll) exits += Exit(decision, "no case", "branch")
            return Frag(decision, merged(exits + breaks.breaks, s.endLine))
        }

        /** A loop is one head node; the body's exits link back to it. */
        private fun loop(s: SyntaxNode, condition: SyntaxNode?): Frag {
            val header = first(s)
            // A walk block of kind loop starting on the same line supplies the head's title.
            val block = blocks.firstOrNull { it.line == s.startLine && it.kind == "loop" }
            val head = add("loop", block?.title ?: header, header, s.startLine, s.startLine)
            val breaks = Breakable(continueTo = head)
            breakables += breaks
            val bodyNode = s.field("body")
                ?: s.child("control_structure_body")
                ?: s.children.lastOrNull { it.kind in Interpreter.CONTAINERS || it.field == "body" }
            // The body is walked while this loop's Breakable is on the stack, so breaks and
            // continues inside it bind here unless a nested loop or switch is nearer.
            val body = sequence(body(bodyNode))
            breakables.removeLast()
            val repeats = if (condition != null || s.kind == "do_while_statement" || s.kind == "repeat_while_statement" ||
                s.field("condition") != null) "yes" else "each"
            // An empty body draws only the head, with no edge back to itself.
            if (body != null) {
                link(head, body.entry, repeats, "branch")
                for (e in body.exits) link(e.from, head, e.label, "back")
            }
            // The loop's exits are the head's leaving edge plus every break collected in the body.
            return Frag(head, listOf(Exit(head, if (repeats == "yes") "no" else "done", "branch")) + breaks.breaks)
        }

        /**
         * A jump ends its path. break hands its exit to the innermost loop or switch, and continue
         * links at once to the loop head. If neither is open, only a note is added.
         */
        private fun jump(s: SyntaxNode, isBreak: Boolean): Frag {
            val node = add("jump", if (isBreak) "break" else "continue", first(s), s.startLine, s.endLine)
            val open = breakables.lastOrNull()
            if (open == null) notes += "`${first(s)}` at line ${s.startLine} has no loop around it here."
            else if (isBreak) open.breaks += Exit(node, kind = "jump")
            else if (open.continueTo != null) link(node, open.continueTo, kind = "jump")
            return Frag(node, emptyList())
        }

        /**
         * Expression forms unfold: `return when` and `return if … else …` become decisions whose
         * branches each end in their own return node. An if counts when it has an alternative
         * field or at least three children.
         */
        fun returnValue(value: SyntaxNode?, s: SyntaxNode): Frag {
            // `return when …` / `return if … else …` unfold into real decisions
            if (value?.kind == "when_expression") return whenCases(value, returning = true)
            if (value?.kind == "if_expression" && (value.fields("alternative").isNotEmpty() ||
                        value.children.size >= 3)
            ) {
                val cond = (value.field("condition") ?: value.children.first()).let {
                    tree.text(it).trim().removeSurrounding("(", ")").take(70)
                }
                val decision = add("decision", "Check $cond", first(value), value.startLine, value.startLine)
                // Each side returns its branch's last expression, and both recurse, so nested
                // conditionals keep unfolding.
                val yes = returnValue(value.field("consequence")?.let(::lastExpression) ?: value.children.getOrNull(1), value)
                val no = returnValue((value.field("alternative") ?: value.children.getOrNull(2))?.let(::lastExpression), value)
                link(decision, yes.entry, "yes", "branch")
                link(decision, no.entry, "no", "branch")
                // Both branches return, so the decision has no open exits.
                return Frag(decision, emptyList())
            }
            // The return title shows the value with whitespace collapsed, cut to 60 characters; a
            // bare return is titled Return.
            val text = value?.let { tree.text(it).replace("\\s+".toRegex(), " ").trim() }
            val label = if (text.isNullOrBlank()) "Return" else "Return ${text.take(60)}"
            // The node spans the value when there is one, and a call in the value resolves its
            // callee by the value's start line.
            val node = add("return", label, first(s).ifBlank { text.orEmpty() },
                value?.startLine ?: s.startLine, value?.endLine ?: s.endLine,
                value?.takeIf { isCall(it) }?.let { resolve(it.startLine) })
            return Frag(node, emptyList())
        }

        private fun tryCatch(s: SyntaxNode): Frag {
            // The try body hangs off an ok edge, and each catch or except handler branches
            // straight from the try node, labelled with its header line cut to 50 characters.
            val entry = add("try", "Try", first(s), s.startLine, s.startLine)
            val exits = mutableListOf<Exit>()
            val bodyNode = s.field("body") ?: s.children.firstOrNull { it.kind in Interpreter.CONTAINERS }
            val rest = sequence(body(bodyNode))
            if (rest != null) {
                link(entry, rest.entry, "ok", "branch")
                exits += rest.exits
            } else exits += Exit(entry, "ok", "branch")
            // Empty handlers leave the try node itself as that handler's exit.
            for (clause in s.children.filter { it.kind in setOf("catch_clause", "except_clause", "catch_block") }) {
                val label = tree.firstLine(clause, 50).removeSuffix("{").trim()
                val handler = clause.field("body") ?: clause.children.lastOrNull { it.kind in Interpreter.CONTAINERS }
                val part = sequence(body(handler))
                if (part != null) {
                    link(entry, part.entry, label, "branch")
                    exits += part.exits
                } else exits += Exit(entry, label, "branch")
            }
            // finally always runs: every clause exit flows through it
            var done = merged(exits, s.endLine)
            val finallyClause = s.children.firstOrNull { it.kind in setOf("finally_clause", "finally_block") }
            if (finallyClause != null) {
                val block = finallyClause.children.lastOrNull { it.kind in Interpreter.CONTAINERS } ?: finallyClause
                // An empty finally block adds nothing, so the merged exits stay as they are.
                sequence(body(block))?.let { finalized ->
                    connect(done, finalized.entry)
                    done = finalized.exits
                }
            }
            return Frag(entry, done)
        }
    }

    private companion object {
        /**
         * Case node kinds across the supported grammars. A switch whose direct children include
         * one of these is read as holding its cases inline.
         */
        val CASE_KINDS = setOf(
            "switch_block_statement_group",
            "switch_rule",
            "switch_case", "switch_default",
            "case_clause",
            "switch_entry",
            "expression_case", "default_case", "match_arm",
        )
        /**
         * Node kinds that make a statement a call node and trigger a callee lookup.
         */
        val CALL_KINDS = setOf(
            "call_expression", "method_invocation", "call",
            "object_creation_expression", "new_expression",
        )
        /**
         * Once the diagram holds more than this many nodes, sequences stop drawing further
         * statements and add a length note.
         */
        const val MAX_NODES = 250
    }
}
