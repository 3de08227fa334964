/*
 * Traces where a named value or dotted chain goes inside one indexed function. It finds each
 * occurrence of the name in the function body and sorts it as passed, returned, condition,
 * derived, receiver or read, then recurses into callees, callers and aliases through the same
 * private `follow`. Each public call creates one `Budget` that the whole recursion shares, so a
 * symbol and name pair is walked at most once and at most `MAX_FUNCTIONS` walks run in total. The
 * result nests each follow-up journey inside the use that caused it.
 */
package com.altatix.walkthrough.eval

import com.altatix.client.response.FlowEdge
import com.altatix.client.response.JourneyUse
import com.altatix.client.response.ValueJourney
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import com.altatix.workspace.CodeIndex

/**
 * Walks one value's travel through a single function, and through the callers
 * that keep its result.
 *
 * Purely syntactic: every use named with its line, nothing said about types.
 * It follows into the functions the value reaches (as an argument, or through
 * a variable it was stored in), and into the caller of a function that
 * returns it.
 */
class Journey(private val workspace: CodeIndex) {

    private val evaluator = Evaluator(workspace)

    /**
     * The name is trimmed once here, so every recursive key and text comparison uses the trimmed
     * form.
     */
    fun follow(symbolId: String, name: String): ValueJourney? =
        follow(symbolId, name.trim(), 0, Budget())

    private fun follow(
        symbolId: String,
        name: String,
        depth: Int,
        budget: Budget,
    ): ValueJourney? {
        // The check short-circuits: the counter only drops for a pair not seen before. Because the
        // old value is tested, exactly 20 new pairs get through and the 21st returns null. A
        // revisit such as `a = b; b = a` inside one function also stops here.
        if (!budget.seen.add("$symbolId|$name") || budget.functions-- <= 0) return null
        val structure = workspace.structure(symbolId) ?: return null
        val node = workspace.node(symbolId) ?: return null
        // Languages without a dialect still get a journey, holding one explanatory use on the
        // declaration line instead of null.
        val dialect = Evaluator.dialect(structure.language) ?: return ValueJourney(
            symbolId, "${node.owner}.${node.label}", structure.file, name,
            structure.startLine,
            listOf(JourneyUse(structure.startLine, "read",
                text = "", note = "Following values is supported for Kotlin, Java, " +
                        "TypeScript, JavaScript and Python."))
        )
        val loaded = evaluator.load(structure, dialect) ?: return null
        val tree = loaded.tree
        val edges = workspace.edges(symbolId, outgoing = true)
        val uses = mutableListOf<JourneyUse>()
        // Removes uses that differ only in which occurrence produced them, keyed by line, kind and
        // shown text.
        val seen = mutableSetOf<String>()

        // Source text of a chain, with null-safe and non-null operators dropped.
        fun text(n: SyntaxNode): String =
            Interpreter.normalize(tree.text(n)).replace("?.", ".").replace("!!", "")

        // A dotted name matches whole chain nodes by their normalized text, so `user?.id` and
        // `user!!.id` both match "user.id". A plain name matches only bare identifiers that are
        // not the member part of an access.
        val occurrences = loaded.body.walk().filter { n ->
            if (name.contains('.')) n.kind in Evaluator.CHAINS && text(n) == name
            else n.kind in setOf("simple_identifier", "identifier")
                    && tree.text(n) == name
                    && !n.isMemberName()
        }.toList()

        for (occurrence in occurrences) {
            val use = classify(occurrence, loaded, name, edges, depth, budget, ::text) ?: continue
            if (seen.add("${use.line}|${use.kind}|${use.text}")) uses.add(use)
        }

        // Uses are sorted by line before the cap, so `MAX_USES` keeps the earliest 40.
        return ValueJourney(
            symbol = symbolId,
            qualifiedName = "${node.owner}.${node.label}",
            file = structure.file,
            name = name,
            line = structure.startLine,
            uses = uses.sortedBy { it.line }.take(MAX_USES),
        )
    }

    /** The name another member reached it by, not the value itself. */
    private fun SyntaxNode.isMemberName(): Boolean {
        val parent = this.parent ?: return false
        // For `obj.count`, `count` is only a member name and is rejected, while `obj` is still a
        // use.
        return parent.kind == "navigation_suffix"
                || parent.kind == "field_access" && parent.field("field") == this
                || parent.kind == "member_expression" && parent.field("property") == this
                || parent.kind == "attribute" && parent.field("attribute") == this
                || parent.kind == "method_invocation" && parent.field("name") == this
    }

    private fun classify(
        occurrence: SyntaxNode,
        loaded: Evaluator.Loaded,
        name: String,
        edges: List<FlowEdge>,
        depth: Int,
        budget: Budget,
        text: (SyntaxNode) -> String,
    ): JourneyUse? {
        val tree = loaded.tree
        // The statement is the outermost ancestor sitting directly in a container or the body.
        // Every later check is limited to it, and its text is what gets shown.
        val statement = generateSequence(occurrence) { it.parent }
            .firstOrNull { it.parent?.kind in Interpreter.CONTAINERS
                    || it.parent == loaded.body }
            ?: occurrence
        val line = occurrence.startLine
        val shown = tree.firstLine(statement, 120)

        // The parameter itself is a declaration, not a use.
        occurrence.parent?.let { declaration ->
            if (declaration.kind in setOf("variable_declaration", "parameter",
                    "formal_parameter", "required_parameter", "variable_declarator")) {
                // Only the declared name is skipped. An occurrence in the initializer, such as the
                // `x` in `val y = x`, carries on as a use.
                if (declaration.field("value") != occurrence
                    && declaration.kind != "variable_declarator") return null
            }
        }
        if (occurrence.parent?.kind == "variable_declarator"
            && occurrence.parent.field("name") == occurrence) return null

        // Passed into a call: this is where values leave the function.
        val argument = generateSequence(occurrence) { it.parent }
            .takeWhile { it != statement.parent }
            .firstOrNull { it.parent?.kind in ARGUMENT_LISTS }
        // Checked before returns, so in `return save(x)` the value counts as passed and is not
        // returned.
        if (argument != null) {
            val argumentList = argument.parent!!
            // Kotlin puts argument lists in a `call_suffix`, so the call node is one level higher.
            val call = argumentList.parent?.let {
                if (it.kind == "call_suffix") it.parent else it
            } ?: return JourneyUse(line, "read", shown)
            // Comments and keyword arguments are left out of the count, so position 1 means the
            // second positional argument.
            val position = argumentList.children
                .filter { !it.isComment && it.kind != "keyword_argument" }
                .indexOf(argument)
            val callee = calleeName(call, tree)
            // Match call edges on the call's line; the recorded callee name
            // guards against binding the wrong one.
            val target = edges
                .filter { it.type == "call" }
                .filter { it.line == call.startLine }
                .mapNotNull { workspace.node(it.to) }
                .filter { it.label.substringBefore('(') == callee }
                .distinctBy { it.id }
                .singleOrNull()
            // No match or several matches both end here. Following one of several candidates could
            // trace the wrong function.
            if (target == null) return JourneyUse(
                line, "passed", shown,
                note = "Passed to `$callee()`, which the index does not link to " +
                        "a function here.",
                unresolved = true,
            )
            val parameter = workspace.structure(target.id)
                ?.parameters?.getOrNull(position)?.name
            if (parameter != null) {
                // Depth starts at 0 and recursion stops once depth reaches 3, so at most four
                // nested levels appear.
                val next = if (depth < MAX_DEPTH)
                    follow(target.id, parameter, depth + 1, budget) else null
                return JourneyUse(line, "passed", shown,
                    note = "Passed to `${target.owner}.${target.label}` as `$parameter`.",
                    into = next)
            }
            // When the target has no parameter at that index, the journey records the one-based
            // argument number and does not follow.
            return JourneyUse(line, "passed", shown,
                note = "Passed to `${target.owner}.${target.label}` (argument ${position + 1}).")
        }

        // A return: the value travels to whoever calls this function.
        val returned = loaded.body.kind !in Interpreter.CONTAINERS
                || loaded.body.kind == "function_body"
                && tree.text(loaded.body).trimStart().startsWith("=")
        val inReturn = generateSequence(occurrence) { it.parent }
            .takeWhile { it != loaded.body }
            .any { it.kind == "return_statement"
                    || it.kind == "jump_expression"
                    && tree.text(it).trimStart().startsWith("return") }
        if (returned || inReturn) {
            val sites = workspace.references(loaded.structure.symbolId)?.sites
                ?: emptyList()
            // The caller is followed only when the index shows where the
            // result lands.
            val keptBy = sites.firstOrNull { it.storedIn != null }
            // Only the first site that stores the result is followed, under the caller's variable
            // name. The other sites are only counted in the note.
            val next = if (keptBy != null && depth < MAX_DEPTH)
                follow(keptBy.callerId, keptBy.storedIn!!, depth + 1, budget) else null
            val note = when {
                sites.isEmpty() -> "Returned. Nothing in the index calls this function."
                keptBy != null -> "Returned to ${sites.size} caller" +
                        "${if (sites.size == 1) "" else "s"}; " +
                        "`${keptBy.caller}` keeps it as `${keptBy.storedIn}`."
                else -> "Returned to ${sites.size} caller" +
                        "${if (sites.size == 1) "" else "s"}, which use it without storing it."
            }
            return JourneyUse(line, "returned", shown, note = note, into = next)
        }

        // A condition it decides: branching is where behaviour forks.
        val condition = generateSequence(occurrence) { it.parent }
            .takeWhile { it != statement }.lastOrNull()
        // For `if (x > 0) a else b`, the child holding `x > 0` is the if's first child and not its
        // consequence, so `x` decides the branch.
        val decides = statement.kind in setOf("if_expression", "if_statement",
            "while_statement", "when_expression")
                && condition != null
                && (condition.field in setOf("condition", null))
                && condition != statement.field("consequence")
                && statement.children.firstOrNull() == condition
        // The second test covers grammars that label the condition with a field even when it is
        // not the first child.
        if (decides || condition != null && statement.field("condition") == condition) {
            return JourneyUse(line, "condition", shown,
                note = "Decides `${tree.firstLine(statement, 60)}`.")
        }

        // Stored under another name.
        val assignedTo: String? = when (statement.kind) {
            "expression_statement", "assignment" ->
                (statement.field("left")
                    ?: (statement.firstNamed()?.field("left")))
                    // A use inside the target itself, such as its index, is not stored there.
                    ?.takeUnless { occurrence.startByte >= it.startByte && occurrence.endByte <= it.endByte }
                    ?.let { tree.text(it) }
            "property_declaration" ->
                statement.child("variable_declaration")
                    ?.let { tree.text(it.children.first()) }
            "variable_declaration", "lexical_declaration",
            "local_variable_declaration" ->
                statement.children.firstOrNull { it.kind == "variable_declarator" }
                    ?.field("name")?.let { tree.text(it) }
            else -> null
        }
        // When the target text equals the tracked name, as in `x = x + 1`, the use falls through
        // to the receiver and read checks.
        assignedTo?.trim()?.let { alias ->
            if (alias != name) {
                val next = if (depth < MAX_DEPTH)
                    // An alias is followed in the same function, so it takes a depth level and a
                    // budget slot just like a call.
                    follow(loaded.structure.symbolId, alias, depth + 1, budget) else null
                return JourneyUse(line, "derived", shown,
                    note = "Flows into `$alias`.", into = next)
            }
        }

        // Read from (member access, an index, arithmetic).
        val container = occurrence.parent
        // Only the leftmost position counts, as in `x.size` or `x.get()`. Occurrences deeper
        // inside a chain fall through to read.
        if (container?.kind in Evaluator.CHAINS || container?.kind == "method_invocation") {
            val first = container!!.children.firstOrNull() == occurrence
            if (first) return JourneyUse(line, "receiver", shown,
                note = "A method or field is read from it: " +
                        "`${tree.firstLine(container, 60)}`.")
        }

        return JourneyUse(line, "read", shown)
    }

    private fun calleeName(call: SyntaxNode, tree: SyntaxTree): String {
        // This picks the node naming the callee. If there is none, the full call text is used and
        // will likely match no edge label.
        val target = when (call.kind) {
            "method_invocation" -> call.field("name")
            "new_expression", "object_creation_expression" ->
                call.field("type") ?: call.field("constructor")
            else -> call.field("function") ?: call.children.firstOrNull()
        } ?: return tree.text(call)
        // Member forms are reduced to their final name, so `repo.save` gives `save`, which is
        // compared with edge labels after removing any `(…)` suffix.
        return when (target.kind) {
            "attribute" -> target.field("attribute") ?: target
            "member_expression" -> target.field("property") ?: target
            "navigation_expression" ->
                target.children.last().firstNamed() ?: target.children.last()
            else -> target
        }.let(tree::text).trim()
    }

    /**
     * One budget is shared by a whole public `follow` call, including callers, callees and
     * aliases.
     */
    private class Budget(
        var functions: Int = MAX_FUNCTIONS,
        val seen: MutableSet<String> = mutableSetOf(),
    )

    companion object {
        const val MAX_DEPTH = 3
        const val MAX_FUNCTIONS = 20
        const val MAX_USES = 40
        /**
         * These are the argument-list node kinds across the supported grammars. Any node whose
         * parent has one of these kinds counts as an argument.
         */
        val ARGUMENT_LISTS = setOf("value_arguments", "argument_list", "arguments")
    }
}
