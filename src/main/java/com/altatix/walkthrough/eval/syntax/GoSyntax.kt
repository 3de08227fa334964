/*
 * Runs Go statements and expressions that have been parsed into syntax nodes, mapping each node
 * kind to steps of a shared Interpreter. The init block registers a handler per kind, and each
 * handler runs with the Interpreter as its receiver: it evaluates operands, sets variables and
 * records an event for the walkthrough. Declarations and multi-target assignments pass through
 * items and spread so that each name is paired with one value. Loops and switches are handed to
 * the Interpreter's loop, stop and branch primitives, while defer and go statements are recorded
 * as skipped without evaluating anything.
 */
package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.Broke
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import com.altatix.walkthrough.eval.show

internal object GoSyntax : Syntax() {

    init {
        statement("short_var_declaration") { n ->
            val lhs = n.field("left") ?: return@statement unsupported(n)
            val names = items(lhs)
            val rhs = n.field("right") ?: return@statement unsupported(n)
            declareAll(this, n, names, rhs)
        }

        statement("var_declaration", "const_declaration") { n ->
            n.walk().filter { it.kind == "var_spec" || it.kind == "const_spec" }.forEach { spec ->
                val names = spec.fields("name")
                val values = spec.field("value")
                if (values != null) {
                    declareAll(this, spec, names, values)
                } else {
                    // Without an initializer, every name gets the same zero Value chosen from the
                    // type text, so `var a, b int` sets both to 0.
                    val typ = spec.field("type")?.let { text(it) }
                    val zero = zero(typ)
                    names.forEach { set(text(it), zero) }
                    record(spec, "assign", names.map { text(it) to zero.show() })
                }
            }
        }

        statement("assignment_statement") { n ->
            val left = n.field("left") ?: return@statement unsupported(n)
            val right = n.field("right") ?: return@statement unsupported(n)
            val targets = items(left)
            // A single target goes through assign, with the operator text between the two sides,
            // such as "=" or "+=", and only the first right-hand expression is used.
            if (targets.size == 1) {
                assign(n, targets.single(), items(right).first(), between(left, right).trim())
                return@statement
            }
            // All right-hand values are evaluated before any target is set, so `a, b = b, a` swaps
            // the values instead of copying one into both.
            val values = spread(items(right).map { eval(it) }, targets.size)
            // The blank identifier `_` is never set, but it still appears in the record.
            targets.forEachIndexed { idx, t -> if (text(t) != "_") setTarget(t, values[idx]) }
            record(n, "assign", targets.mapIndexed { idx, t -> text(t) to values[idx].show() })
        }

        statement("inc_statement", "dec_statement") { n -> increment(n) }

        statement("expression_switch_statement") { n -> expressionSwitch(this, n) }

        statement("for_statement") { n -> forLoop(this, n) }

        statement("defer_statement") { n ->
            record(n, "call", null,
                "Deferred: this runs when the function returns. It is not evaluated here.",
                outcome = "skipped")
        }

        statement("go_statement") { n ->
            record(n, "call", null, "Starts a goroutine that runs alongside; it is not followed.",
                outcome = "skipped")
        }

        expression("expression_list") { n ->
            val xs = items(n)
            // A single expression keeps its own value, while several are packed into an Arr that
            // spread can unpack again.
            if (xs.size == 1) eval(xs[0])
            else Value.Arr(xs.map { eval(it) }.toMutableList())
        }

        expression("composite_literal") { n -> composite(this, n) }
    }

    /**
     * Standard-library package names; a call such as `strconv.Itoa(n)` has one of them as its
     * selector operand.
     */
    override val staticOwners = setOf(
        "strings", "strconv", "fmt", "errors", "math", "log", "unicode", "utf8",
        "slices", "maps", "sort", "time", "os",
    )

    /**
     * A plain call like `f(x)` yields its trimmed text as the name with no operand, while
     * `s.Trim(x)` yields "Trim" with `s` as the operand node.
     */
    override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        val fn = node.field("function") ?: return null
        val args = arguments(node.field("arguments"))
        if (fn.kind != "selector_expression") return CallSite(i.text(fn).trim(), null, args)
        val name = fn.field("field") ?: return null
        return CallSite(i.text(name), fn.field("operand"), args)
    }

    /** The expressions of an expression list without its comments, or the node itself when it is a single one. */
    private fun items(n: SyntaxNode): List<SyntaxNode> =
        if (n.kind == "expression_list") n.children.filter { !it.isComment }
        else listOf(n)

    /**
     * Fits the right-hand values to n targets: a single list of the right size is
     * unpacked, a single unknown fills every slot, and missing values become unknown.
     */
    private fun spread(values: List<Value>, n: Int): List<Value> = when {
        // For two targets, [Arr(1, 2)] unpacks to 1 and 2, [Unknown] fills both slots with that
        // Unknown, and [x] gives x followed by an Unknown; extra values beyond n are dropped.
        values.size == n -> values
        values.singleOrNull() is Value.Arr && (values.single() as Value.Arr).items.size == n ->
            (values.single() as Value.Arr).items
        values.singleOrNull() is Value.Unknown -> List(n) { values.single() }
        else -> List(n) { values.getOrNull(it) ?: Value.Unknown("no value is given for it", null) }
    }

    /** The zero value a `var x T` declaration gives without an initializer. */
    override fun zero(typ: String?): Value = when {
        typ == null -> Value.Null
        typ == "string" -> Value.Str("")
        typ == "bool" -> Value.FALSE
        // Covers int, int64, uint8, float32 and similar names; structs, slices, maps and pointers
        // fall through to Null.
        typ.matches(Regex("u?int\\d*|float\\d*|byte|rune|uintptr")) -> Value.num(0L)
        else -> Value.Null
    }

    private fun declareAll(i: Interpreter, node: SyntaxNode, names: List<SyntaxNode>, rhs: SyntaxNode) {
        val sources = items(rhs)
        val values = spread(sources.map(i::eval), names.size)
        names.forEachIndexed { idx, n -> if (i.text(n) != "_") i.set(i.text(n), values[idx]) }
        // The final argument tells the Interpreter whether any right-hand side is a call.
        i.declared(node, names.mapIndexed { idx, n -> i.text(n) to values[idx] }, sources.any(i::isCall))
    }

    private fun forLoop(i: Interpreter, n: SyntaxNode) {
        val body = n.field("body")
        n.child("for_clause")?.let { clause ->
            clause.field("initializer")?.let(i::exec)
            // The initializer runs once before the loop, and the update is passed as a list that
            // is empty when the clause has none.
            i.loopFor(n, clause.field("condition"), listOfNotNull(clause.field("update")), body)
            return
        }
        n.child("range_clause")?.let { range(i, n, it, body); return }
        // The first non-comment child outside the body is treated as the condition of `for x <
        // 10`; when there is no such child, `for {}` loops forever.
        val cond = n.children.firstOrNull { !it.isComment && it.field != "body" }
        if (cond == null) i.loopForever(n, body) else i.loopWhile(n, cond, body)
    }

    private fun range(i: Interpreter, node: SyntaxNode, clause: SyntaxNode, body: SyntaxNode?) {
        val names = clause.field("left")?.let(::items)?.map(i::text).orEmpty()
        val rhs = clause.field("right") ?: return i.unsupported(node)
        val over = i.eval(rhs)
        // Each case builds (key, value) pairs: the index and element for arrays, the char index
        // and a one-character Str for strings, the key and value for objects, and i paired with i
        // for `range n`, where n is capped at 1000 iterations.
        val pairs = when (over) {
            is Value.Arr -> over.items.mapIndexed { idx, it -> Value.num(idx) to it }
            is Value.Str -> over.s.mapIndexed { idx, c -> Value.num(idx) to Value.Str(c.toString()) }
            is Value.Obj -> over.fields.map { (k, v) -> Value.Str(k) to v }
            is Value.Num -> (0 until over.v.toInt().coerceAtMost(1000)).map { Value.num(it) to Value.num(it) }
            is Value.Unknown -> return i.stop(node, "The loop runs over " + over.why,
                over.needs ?: i.text(rhs))
            else -> return i.stop(node, "`" + i.text(rhs) + "` is not something this evaluator can loop over.", null)
        }
        // On each iteration the first name receives the key and the second the value; the `!!`
        // relies on every non-blank name having just been set.
        i.loopTimes(node, pairs.size, body) { idx ->
            names.getOrNull(0)?.let { if (it != "_") i.set(it, pairs[idx].first) }
            names.getOrNull(1)?.let { if (it != "_") i.set(it, pairs[idx].second) }
            names.filter { it != "_" }.map { it to i.get(it)!!.show() }
        }
    }

    private fun composite(i: Interpreter, n: SyntaxNode): Value {
        val type = n.field("type")
        val elements = n.field("body")?.children.orEmpty()
            .filter { it.kind == "keyed_element" || it.kind == "literal_element" }
        // Array and slice literals keep only the element values, and map keys are turned into
        // plain strings.
        when (type?.kind) {
            "array_type", "slice_type", "implicit_length_array_type" ->
                return Value.Arr(elements.map { el ->
                    val value = if (el.kind == "keyed_element") el.field("value") else el
                    compositeValue(i, value)
                }.toMutableList())
            "map_type" -> {
                val fields = elements.filter { it.kind == "keyed_element" }
                    .associate { plain(compositeValue(i, it.field("key"))) to compositeValue(i, it.field("value")) }.toMutableMap()
                // The map keeps its type, whose element type gives the zero value of a missing key.
                return Value.Obj(i.text(type), fields)
            }
        }
        // The package prefix is dropped, so `geo.Point{...}` becomes "Point"; an elided type gives
        // a null name.
        val typeName = type?.let(i::text)?.substringAfterLast('.')
        val fields = LinkedHashMap<String, Value>()
        elements.forEachIndexed { idx, el ->
            if (el.kind == "keyed_element") {
                // Keyed struct fields use the key text, and positional ones use their index, so
                // `Point{1, 2}` has the fields "0" and "1".
                val key = el.field("key")?.let(i::text)?.trim() ?: idx.toString()
                fields[key] = compositeValue(i, el.field("value"))
            } else fields[idx.toString()] = compositeValue(i, el)
        }
        return Value.Obj(typeName, fields)
    }

    /**
     * The first named child of an element wrapper is evaluated, and a missing element becomes
     * Null.
     */
    private fun compositeValue(i: Interpreter, n: SyntaxNode?): Value =
        n?.let { i.eval(it.firstNamed() ?: it) } ?: Value.Null

    private fun expressionSwitch(i: Interpreter, n: SyntaxNode) {
        n.field("initializer")?.let(i::exec)
        val subject = n.field("value")?.let(i::eval)
        // An Unknown subject stops evaluation, because no case can be chosen.
        if (subject is Value.Unknown) i.stop(n, "Which case runs depends on " + subject.why, subject.needs)
        val cases = n.children.filter { it.kind == "expression_case" || it.kind == "default_case" }
        cases.filter { it.kind == "expression_case" }.forEach { c ->
            val values = c.field("value")?.let(::items).orEmpty()
            // A tagless `switch { case x > 0: }` tests each case value for truth instead of
            // comparing it with a subject.
            val matched = if (subject == null) values.any { i.truth(i.eval(it), it, n) }
            else values.any { v ->
                val x = i.eval(v)
                if (x is Value.Unknown) i.stop(n, "Which case runs depends on " + x.why, x.needs)
                i.equal(subject, x)
            }
            // The first matching case in source order wins, and its label is cut to 50 characters
            // for the record.
            if (matched) {
                i.record(c, "branch", listOf(values.joinToString(", ") { i.text(it) }
                    .take(50) to "true"), "Matches `" + i.firstLine(c, 50) + "`.")
                return runBranch(i, c)
            }
        }
        // default is only considered after every expression case has failed, wherever it appears
        // in the source.
        cases.firstOrNull { it.kind == "default_case" }?.let { c ->
            i.record(c, "branch", listOf("default" to "true"), "No case matched: takes `default`.")
            return runBranch(i, c)
        }
        i.record(n, "branch", null, "No case matched.")
    }

    private fun runBranch(i: Interpreter, c: SyntaxNode) {
        // Statements are the case's children outside its value field; catching Broke makes `break`
        // end the switch rather than an enclosing loop.
        try { c.children.filter { it.field != "value" && !it.isComment }.forEach(i::exec) }
        catch (b: Broke) { /* break inside a case ends the case */ }
    }
}
