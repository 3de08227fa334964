package com.altatix.walkthrough.eval

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxTree
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * Runs one function body of [tree] under a [Dialect]: statements through `dialect.syntax` rules, calls through
 * the [resolver] (the program's own functions), then `dialect.library`, then the [assumptions] (keyed by
 * [normalize]d call text). Every statement it runs is recorded in [steps]. Nothing here is executed for real, and
 * every loop is bounded, so a run always ends.
 */
class Interpreter internal constructor(
    private val tree: SyntaxTree,
    internal val dialect: Dialect,
    environment: MutableMap<String, Value>,
    private val assumptions: Map<String, Value>,
    private val resolver: CallResolver,
) {
    private val syntax = dialect.syntax
    private val scopes = mutableListOf(environment)
    private val recorded = ArrayList<Ran>()
    private var entered: Entered? = null

    /** The interpreter a sibling from [over] reports its entered callees to. */
    private var parent: Interpreter? = null

    /** The node being evaluated, where a sibling from [over] stands in the real tree. */
    private var at: SyntaxNode? = null

    /** Every statement and branch run so far, in order. */
    val steps: List<Ran> get() = recorded

    // ─── Running ────────────────────────────────────────────────────────

    /** Runs [node] as a statement: its statement rule, else its expression rule for the value, else unsupported. */
    fun exec(node: SyntaxNode) {
        if (node.isComment) return
        syntax.statementRule(node.kind)?.let { return it(this, node) }
        if (syntax.expressionRule(node.kind) != null) statementExpression(node, node) else unsupported(node)
    }

    /** The value of [node]. A statement-only construct in value position (`?: return`) runs and gives nothing. */
    fun eval(node: SyntaxNode): Value {
        at = node
        syntax.expressionRule(node.kind)?.let { return it(this, node) }
        if (syntax.statementRule(node.kind) == null) unsupported(node)
        exec(node)
        return Value.Nothing
    }

    fun execAll(nodes: List<SyntaxNode>) = nodes.forEach { exec(it) }

    /** Runs a function body; the signals (return, throw, stop, break, continue) go to the caller. */
    fun runBody(body: SyntaxNode) {
        // A Go method names its receiver; it is the `this` the caller handed over.
        body.parent?.field("receiver")?.let { r -> get("this")?.let { self -> parameters(r).forEach { scopes.first().putIfAbsent(it, self) } } }
        syntax.expressionBody(this, body)?.let { returnWith(it, eval(it)) }
        syntax.tail(this, body)?.let { (lead, last) ->
            execAll(lead)
            returnWith(last, eval(last))
        }
        exec(body)
    }

    /** An expression used as a statement ([stmt] spans it): evaluated and recorded. */
    fun statementExpression(stmt: SyntaxNode, expr: SyntaxNode) {
        val value = eval(expr)
        // A lone literal (a docstring, "use strict") is not a step of the walk.
        if (expr.kind in LITERALS) return
        val call = isCall(expr)
        when {
            value is Value.Unknown -> record(stmt, if (call) "call" else "expression", null, "Not evaluated: ${value.why}", "skipped")
            value == Value.Nothing || !call -> record(stmt, if (call) "call" else "expression")
            else -> record(stmt, "call", listOf(normalize(firstLine(expr, 40)) to value.show()))
        }
    }

    fun runsAsStatement(kind: String): Boolean = syntax.statementRule(kind) != null

    fun isStatementOnly(kind: String): Boolean = syntax.statementRule(kind) != null && syntax.expressionRule(kind) == null

    /**
     * Runs a block. With [statement] (a statement's arm, whose value nobody reads) it only runs; otherwise the
     * block gives the value of its last expression, or of the dialect's tail.
     */
    fun blockValue(node: SyntaxNode, statement: Boolean): Value {
        if (statement) return exec(node).let { Value.Nothing }
        if (node.kind !in CONTAINERS) return eval(node)
        syntax.tail(this, node)?.let { (lead, last) -> execAll(lead); return eval(last) }
        val parts = node.children.filter { !it.isComment }
        // Kotlin's `null` keyword has no node: a body of just `null` gives null.
        val last = parts.lastOrNull() ?: return if (text(node).trim() == "null") Value.Null else Value.Nothing
        execAll(parts.dropLast(1))
        return if (last.kind in CONTAINERS) blockValue(last, false) else eval(last)
    }

    /** An interpreter over a throwaway [tree] that sees and writes these bindings. */
    fun over(tree: SyntaxTree): Interpreter {
        val offset = (at?.startLine ?: 1) - 1
        val sibling = Interpreter(tree, dialect, scopes.first(), assumptions) { line, name, receiver, args ->
            resolver.call(line + offset, name, receiver, args)
        }
        sibling.scopes += scopes.drop(1)
        sibling.parent = parent ?: this
        return sibling
    }

    // ─── Source text ────────────────────────────────────────────────────

    fun text(node: SyntaxNode): String = tree.text(node)

    /** The source between two nodes: the operator tokens the named children leave out. */
    fun between(a: SyntaxNode, b: SyntaxNode): String =
        if (b.startByte <= a.endByte) "" else String(tree.bytes, a.endByte, b.startByte - a.endByte, Charsets.UTF_8)

    fun firstLine(node: SyntaxNode, max: Int): String = tree.firstLine(node, max)

    fun isCall(node: SyntaxNode): Boolean = node.kind in CALLS ||
        (node.kind in WRAPPERS && node.firstNamed()?.let { isCall(it) } == true)

    // ─── Expressions ────────────────────────────────────────────────────

    /** A name: a binding, the dialect's constant, a module constant, a class constructed by name, else unknown. */
    fun lookup(node: SyntaxNode): Value {
        val name = text(node).trim()
        get(name)?.let { return it }
        // Kotlin and Java read a field of `this` by its bare name.
        if (dialect == Dialect.KOTLIN || dialect == Dialect.JAVA) (get("this") as? Value.Obj)?.fields?.get(name)?.let { return it }
        // A method's `this` (`self`) is an object even when nothing set it: its fields are then unknown.
        if (name == "this" || name == "self") return get("this") ?: Value.Obj(null).also { scopes.first()["this"] = it }
        syntax.constant(name)?.let { return it }
        if (syntax.constructsByName && name.firstOrNull()?.isUpperCase() == true) {
            // A capitalised name is a module constant (`PENDING = "pending"`), or a class of the file or a
            // built-in error (`raise ValueError`) constructed by name; any other is not known.
            moduleValue(name)?.let { return it }
            if (ERROR_TYPE.containsMatchIn(name) || declaration(name) != null) return Value.Obj(name)
        }
        return Value.Unknown("`$name` is not known here", name)
    }

    /** The value of a module-level `NAME = value` for [name], worked out on its own; null when there is none. */
    private fun moduleValue(name: String): Value? = tree.root.children
        .mapNotNull { s -> s.firstNamed()?.takeIf { s.kind == "expression_statement" && it.kind == "assignment" } }
        .firstOrNull { a -> a.field("left")?.let { text(it).trim() } == name }?.field("right")
        ?.let { runCatching { Interpreter(tree, dialect, linkedMapOf(), emptyMap()) { _, _, _, _ -> null }.eval(it) }.getOrNull() }

    /** A numeric literal in any of the six spellings (`1_000L`, `0xFF`, `2.5f`, `7u8`). */
    fun number(text: String): Value {
        var t = text.trim().replace("_", "")
        val negative = t.startsWith("-")
        t = t.removePrefix("-").let { if (dialect == Dialect.RUST) it.replace(RUST_SUFFIX, "") else it }
        if (t.isEmpty()) return unread(text)
        val radix = mapOf("0x" to 16, "0b" to 2, "0o" to 8)[t.take(2).lowercase()]
        val (v, whole) = if (radix != null) {
            (t.drop(2).trimEnd('L', 'l', 'u', 'U').toBigIntegerOrNull(radix)?.toBigDecimal() ?: return unread(text)) to true
        } else {
            val fractional = t.last() in "fFdD" || t.any { it in ".eE" }
            (t.trimEnd('L', 'l', 'f', 'F', 'd', 'D', 'n', 'u', 'U').toBigDecimalOrNull() ?: return unread(text)) to !fractional
        }
        val n = if (negative) v.negate() else v
        return if (whole) Value.num(n) else Value.Num(n, false)
    }

    private fun unread(text: String) = Value.Unknown("`$text` is not a number this evaluator reads")

    /** A string literal with its templates filled: Kotlin `$x`/`${}`, JS `${}`, Python f-string `{}`. */
    fun string(node: SyntaxNode): Value {
        if (node.kind == "concatenated_string") {
            val parts = node.children.filter { !it.isComment }.map { string(it) }
            return parts.firstOrNull { it is Value.Unknown } ?: Value.Str(parts.joinToString("") { (it as Value.Str).s })
        }
        val holes = ArrayList<SyntaxNode>()
        fun find(n: SyntaxNode): Unit = n.children.forEach { if (it.kind in HOLES) holes += it else find(it) }
        find(node)
        val raw = StringBuilder()
        val filled = ArrayList<String>()
        var pos = node.startByte
        for (hole in holes) {
            // Kotlin's `${`/`}` and `$` stand outside the hole node; JS and Python holes include theirs.
            var from = hole.startByte
            var to = hole.endByte
            if (hole.kind.startsWith("interpolated_")) {
                while (from > pos && tree.bytes[from - 1] != DOLLAR) from--
                from--
                if (hole.kind == "interpolated_expression") while (to < node.endByte && tree.bytes[to++] != BRACE) Unit
            }
            raw.append(String(tree.bytes, pos, from - pos, Charsets.UTF_8)).append("\u0000").append(filled.size).append("\u0001")
            val value = hole(hole)
            if (value is Value.Unknown) return value
            filled += textOf(value)
            pos = to
        }
        raw.append(String(tree.bytes, pos, node.endByte - pos, Charsets.UTF_8))
        var s = raw.toString()
        val quote = s.indexOfFirst { it in "\"'`" }.coerceAtLeast(0)
        val prefix = s.take(quote)
        s = s.drop(quote).dropLast(prefix.count { it == '#' })
        val delimiter = if (s.length >= 6 && (s.startsWith("\"\"\"") || s.startsWith("'''"))) 3 else 1
        s = s.drop(delimiter).dropLast(delimiter)
        if (node.kind != "raw_string_literal" && 'r' !in prefix.lowercase()) s = unescape(s)
        // A Python f-string doubles the braces it means literally.
        if ('f' in prefix.lowercase()) s = s.replace("{{", "{").replace("}}", "}")
        return Value.Str(HOLE.replace(s) { filled[it.groupValues[1].toInt()] })
    }

    private fun hole(hole: SyntaxNode): Value = when (hole.kind) {
        "interpolated_identifier" -> lookup(hole)
        "interpolation" -> {
            val value = eval(hole.field("expression") ?: hole.firstNamed() ?: return Value.Nothing)
            val digits = hole.field("format_specifier")?.let { FIXED.find(text(it))?.groupValues?.get(1) }
            if (digits != null && value is Value.Num) Value.Str(value.v.setScale(digits.toInt(), RoundingMode.HALF_EVEN).toPlainString()) else value
        }
        else -> hole.firstNamed()?.let { eval(it) } ?: Value.Nothing
    }

    /** A value as the dialect prints it inside text. */
    private fun textOf(v: Value): String = when {
        dialect == Dialect.PYTHON && v is Value.Bool -> if (v.b) "True" else "False"
        dialect == Dialect.PYTHON && v == Value.Null -> "None"
        dialect == Dialect.JS && v == Value.Nothing -> "undefined"
        else -> v.plain()
    }

    /** `a.b`, `a?.b`, `a->b`: a field, a no-argument library member (`s.length`), or a static constant. */
    fun member(node: SyntaxNode): Value {
        val parts = node.children.filter { !it.isComment && it.kind != "optional_chain" }
        val owner = node.field("object") ?: node.field("operand") ?: node.field("value") ?: parts.first()
        val last = node.field("property") ?: node.field("field") ?: node.field("attribute") ?: parts.last()
        val name = text(if (last.kind == "navigation_suffix") last.firstNamed() ?: last else last).trim()
        if (isStaticPath(owner)) {
            val path = "${text(owner).trim()}.$name"
            get(path)?.let { return it }
            // `Status.ACTIVE` of an enum the program declares is a value of its own; `Math.PI` is not modelled.
            return if (name.first().isUpperCase() && text(owner).trim() !in syntax.staticOwners) Value.Obj(path)
            else Value.Unknown("`$path` is not evaluated", path)
        }
        val safe = String(tree.bytes, owner.endByte, node.endByte - owner.endByte, Charsets.UTF_8).trimStart().startsWith("?.")
        return when (val target = eval(owner)) {
            is Value.Unknown -> target
            Value.Null, Value.Nothing -> if (safe) Value.Null else fail(dialect.nullError(name), node)
            is Value.Obj -> target.fields[name] ?: property(target, name, node) ?: unknownPath(node)
            is Value.Arr -> name.toIntOrNull()?.let { target.items.getOrNull(it) } ?: property(target, name, node) ?: unknownPath(node)
            else -> property(target, name, node) ?: unknownPath(node)
        }
    }

    private fun property(target: Value, name: String, node: SyntaxNode): Value? =
        dialect.library.call(this, target, name, emptyList(), node)

    private fun unknownPath(node: SyntaxNode): Value.Unknown =
        normalize(text(node)).let { Value.Unknown("`$it` is not known here", it) }

    /** A receiver written as a dotted name nobody binds: a module or type (`Math`, `strings`, `Integer`). */
    private fun isStaticPath(node: SyntaxNode): Boolean {
        val path = text(node).trim()
        if (!STATIC_PATH.matches(path)) return false
        val root = path.substringBefore('.')
        return get(root) == null && (root in syntax.staticOwners || root.first().isUpperCase())
    }

    /** A call: the program's function, then the library, then an assumption, then a construction by name. */
    fun call(node: SyntaxNode): Value {
        val site = syntax.callSite(this, node) ?: unsupported(node)
        var receiver: Value? = null
        var name = site.qualified
        site.receiver?.let { r ->
            if (isStaticPath(r)) name = "${text(r).trim()}.${site.name}"
            else {
                receiver = eval(r)
                name = site.name
            }
        }
        if (site.safe && receiver == Value.Null) return Value.Null
        val named = evaluate(site.arguments)
        site.trailing?.let { named += null to eval(it) }
        val args = named.map { it.second }
        // A name bound to a function value (`val f = { ... }`, `f = lambda v: ...`) runs that function.
        if (site.receiver == null) (get(site.name) as? Value.Fn)?.let { return invoke(it, args) }
        // A bare or `this` call hands the caller's own object on as the callee's `this`. A call on a plain value (text,
        // a number, a list) is the library's; one on a module or type path names the owner it needs (`Math.max`).
        val self = if (site.receiver == null) get("this") else receiver
        if (self == null || self is Value.Obj || self is Value.Unknown) resolver.call(node.startLine, if (site.receiver == null) site.name else name, self, args)?.let { result ->
            result.entered?.let { enter(it) }
            result.thrown?.let { fail(it, node) }
            return result.value
        }
        val key = normalize(text(node))
        val on = receiver
        if (on is Value.Unknown) return assumptions[key] ?: on
        // An unknown argument, or an unknown item of a list the call is made on or given, leaves the call unknown.
        val unknown = (args + listOfNotNull(on)).flatMap { (it as? Value.Arr)?.items ?: listOf(it) }.firstOrNull { it is Value.Unknown }
        if (unknown == null) native(on, name, args, node)?.let { return it }
        assumptions[key]?.let { return it }
        val type = name.substringAfterLast('.')
        if (on == null && (syntax.constructsByName || dialect == Dialect.RUST) && type.substringAfterLast("::").firstOrNull()?.isUpperCase() == true) {
            return build(name, named)
        }
        if (on == Value.Null) fail(dialect.nullError(site.name), node)
        return unknown ?: Value.Unknown("`$key` can't be followed here", key)
    }

    /** A library call; a fault of the library itself leaves the value unknown instead of ending the run. */
    private fun native(receiver: Value?, name: String, args: List<Value>, node: SyntaxNode): Value? = try {
        dialect.library.call(this, receiver, name, args, node)
    } catch (e: ArithmeticException) {
        Value.Unknown("`${normalize(text(node))}` could not be computed: ${e.message}")
    } catch (e: NumberFormatException) {
        Value.Unknown("`${normalize(text(node))}` could not be computed: ${e.message}")
    }

    /** Arguments in order, a named one with its name. */
    private fun evaluate(arguments: List<SyntaxNode>): MutableList<Pair<String?, Value>> = arguments.mapTo(ArrayList()) { a ->
        val named = syntax.namedArgument(this, a)
        if (named != null) (if (named.positional) null else named.name) to eval(named.value) else null to eval(a)
    }

    private fun enter(callee: Entered) {
        val root = parent ?: this
        if (root.entered == null) root.entered = callee
    }

    /** `new T(...)`: collections become lists (a set keeps distinct items) and maps, anything else an object of type `T`. */
    fun construct(node: SyntaxNode): Value {
        val type = node.field("constructor") ?: node.field("type") ?: node.firstNamed() ?: unsupported(node)
        return build(text(type).trim().substringBefore('<'), evaluate(node.field("arguments")?.children.orEmpty().filter { !it.isComment }))
    }

    private fun build(type: String, args: List<Pair<String?, Value>>): Value {
        val simple = type.substringAfterLast('.')
        val first = args.firstOrNull()?.second
        if (simple in LISTS) return Value.Arr((first as? Value.Arr)?.items.orEmpty().let { if (simple.endsWith("Set")) it.distinct() else it }.toMutableList())
        if (simple in MAPS) return Value.Obj(null, (first as? Value.Obj)?.fields.orEmpty().toMutableMap())
        val names = parameterNames(simple)
        val inherits = supertype(simple)?.let { ERROR_TYPE.containsMatchIn(it) } == true
        val error = names.isEmpty() && (inherits || ERROR_TYPE.containsMatchIn(simple) || simple == "Throwable")
        val fields = LinkedHashMap<String, Value>()
        args.forEachIndexed { k, (name, value) ->
            fields[name ?: names.getOrNull(k) ?: if (error && k == 0) "message" else k.toString()] = value
        }
        // An error class of the program hands its message to the error type it extends: `: RuntimeException(msg)`, `super(msg)`.
        if (inherits) superArgument(simple)?.let { a ->
            scopes += fields
            fields["message"] = try { eval(a) } finally { scopes.removeAt(scopes.size - 1) }
        }
        return Value.Obj(if (dialect == Dialect.RUST) type else simple, fields)
    }

    /** The class [type] when this file declares it. */
    private fun declaration(type: String): SyntaxNode? = tree.root.walk().firstOrNull { n ->
        n.kind in Evaluator.CLASS_KINDS && (n.field("name") ?: n.child("type_identifier", "identifier"))?.let { text(it) } == type
    }

    /** The supertype the class [type] of this file extends (`: Base(...)`, `extends Base`, `class T(Base)`), or null. */
    private fun supertype(type: String): String? = declaration(type)
        ?.let { it.field("superclass") ?: it.field("superclasses") ?: it.child("delegation_specifier", "class_heritage") }
        ?.walk()?.firstOrNull { it.kind == "type_identifier" || it.kind == "identifier" }?.let { text(it) }

    /** The first argument the class [type] of this file hands its supertype (`: Base(a)`, `super(a)`), or null. */
    private fun superArgument(type: String): SyntaxNode? = declaration(type)?.walk()?.firstNotNullOfOrNull { n ->
        (n.field("arguments") ?: n.child("value_arguments"))?.takeIf { n.kind == "constructor_invocation" || text(n).startsWith("super(") }
    }?.children?.firstOrNull { !it.isComment }

    /** The constructor parameters of the class [type] when this file declares it. */
    private fun parameterNames(type: String): List<String> {
        val cls = declaration(type) ?: return emptyList()
        val list = cls.child("primary_constructor")?.let { it.child("class_parameters") ?: it }
            ?: cls.field("parameters")
            ?: cls.walk().firstOrNull { n ->
                n.kind == "constructor_declaration" ||
                    n.kind in setOf("method_definition", "function_definition") && n.field("name")?.let { text(it) } in setOf("constructor", "__init__")
            }?.field("parameters")
            ?: return emptyList()
        return parameters(list).filter { it != "self" }
    }

    fun unary(node: SyntaxNode): Value {
        val operand = node.field("argument") ?: node.field("operand") ?: node.children.lastOrNull { !it.isComment } ?: unsupported(node)
        if (isIncrement(node)) return increment(node).let { eval(operand) }
        val op = String(tree.bytes, node.startByte, operand.startByte - node.startByte, Charsets.UTF_8).trim()
        val v = eval(operand)
        syntax.prefix(this, op, v)?.let { return it }
        if (v is Value.Unknown) return v
        return when (op) {
            "-" -> when (v) {
                is Value.Num -> Value.Num(v.v.negate(), v.integral)
                Value.Null -> nullArithmetic(op, node) ?: Value.num(0)
                else -> notEvaluated(op, node)
            }
            "+", "*", "&", "&mut", "await" -> v
            "!", "not" -> truthy(v)?.let { Value.Bool(!it) } ?: notEvaluated(op, node)
            "~", "^" -> (v as? Value.Num)?.takeIf { it.integral }?.let { Value.num(it.v.toBigInteger().not().toBigDecimal()) } ?: notEvaluated(op, node)
            "void" -> Value.Null
            else -> notEvaluated(op, node)
        }
    }

    private fun notEvaluated(op: String, node: SyntaxNode) =
        Value.Unknown("the operator `$op` in `${normalize(text(node))}` is not evaluated")

    /** A binary node: short-circuits and elvis are decided here, the rest by [binary]. */
    fun binaryNode(node: SyntaxNode): Value {
        val parts = node.children.filter { !it.isComment }
        if (parts.size == 1 && node.field("left") == null) {
            // Kotlin's `x == null`: the keyword `null` is no node, so the other side is read from the text.
            val only = parts.single()
            val after = String(tree.bytes, only.endByte, node.endByte - only.endByte, Charsets.UTF_8).trim()
            val before = String(tree.bytes, node.startByte, only.startByte - node.startByte, Charsets.UTF_8).trim()
            if (after.endsWith(" null") && before.isEmpty()) return binary(after.removeSuffix("null").trim(), eval(only), Value.Null, node)
            if (before.startsWith("null ") && after.isEmpty()) return binary(before.removePrefix("null").trim(), Value.Null, eval(only), node)
        }
        if (parts.size < 2) return Value.Unknown("`${normalize(text(node))}` is not evaluated")
        val left = node.field("left") ?: parts.first()
        val right = node.field("right") ?: parts.last()
        val op = between(left, right).trim()
        return when (op) {
            "&&", "||", "and", "or" -> {
                val l = eval(left)
                val lt = truthy(l) ?: return if (l is Value.Unknown) l else notEvaluated(op, node)
                val and = op == "&&" || op == "and"
                if (lt != and) return if (dialect.looseTruth) l else Value.Bool(lt)
                val r = eval(right)
                if (dialect.looseTruth || r is Value.Unknown) r else truthy(r)?.let { Value.Bool(it) } ?: notEvaluated(op, node)
            }
            "?:", "??" -> eval(left).let { if (it == Value.Null || it == Value.Nothing) eval(right) else it }
            "instanceof" -> eval(left).let { if (it is Value.Unknown) it else Value.Bool(isA(it, text(right).trim())) }
            else -> binary(op, eval(left), eval(right), node)
        }
    }

    /** `l op r` under the dialect's knobs. */
    fun binary(op: String, l: Value, r: Value, node: SyntaxNode): Value {
        if (l is Value.Unknown) return l
        if (r is Value.Unknown) return r
        syntax.operator(this, op, l, r, node)?.let { return it }
        when (op) {
            "==", "===", "is" -> return Value.Bool(equal(l, r))
            "!=", "!==", "is not" -> return Value.Bool(!equal(l, r))
            "in", "not in" -> return contains(r, l)?.let { Value.Bool(it == (op == "in")) } ?: notEvaluated(op, node)
            "..", "..<", "..=" -> return range(l, r, op == "..=" || op == ".." && dialect.rangeIncludesEnd, node)
            "<", "<=", ">", ">=" -> {
                val c = when {
                    l is Value.Num && r is Value.Num -> l.v.compareTo(r.v)
                    l is Value.Str && r is Value.Str -> l.s.compareTo(r.s)
                    else -> return notEvaluated(op, node)
                }
                return Value.Bool(mapOf("<" to (c < 0), "<=" to (c <= 0), ">" to (c > 0), ">=" to (c >= 0)).getValue(op))
            }
        }
        if (op == "+") {
            if (l is Value.Str || r is Value.Str) {
                if (dialect.plusJoinsAnything || l is Value.Str && r is Value.Str) return Value.Str(textOf(l) + textOf(r))
            }
            if (l is Value.Arr) return Value.Arr((l.items + ((r as? Value.Arr)?.items ?: listOf(r))).toMutableList())
        }
        if (l == Value.Null || r == Value.Null) {
            nullArithmetic(op, node)
            return binary(op, if (l == Value.Null) Value.num(0) else l, if (r == Value.Null) Value.num(0) else r, node)
        }
        if (l is Value.Bool && r is Value.Bool && op in setOf("&", "|", "^")) {
            return Value.Bool(if (op == "&") l.b && r.b else if (op == "|") l.b || r.b else l.b != r.b)
        }
        if (l !is Value.Num || r !is Value.Num) return notEvaluated(op, node)
        return arithmetic(op, l, r, node)
    }

    /** Faults where the dialect's arithmetic on null does; null where it carries on as 0. */
    private fun nullArithmetic(op: String, node: SyntaxNode): Value? =
        if (dialect.nullArithmeticThrows) fail(dialect.nullError(op), node) else null

    private fun arithmetic(op: String, l: Value.Num, r: Value.Num, node: SyntaxNode): Value {
        val whole = l.integral && r.integral
        val truncates = whole && dialect.integerDivision
        if (op in setOf("/", "%") && r.v.signum() == 0) {
            // Float division by zero gives Infinity or NaN in the JVM, Go and Rust; Python raises for both.
            return if (whole || !dialect.integerDivision) divideByZero(node) else Value.Unknown("`${normalize(text(node))}` is Infinity or NaN, which this evaluator does not model")
        }
        val v: BigDecimal = when (op) {
            "+" -> l.v + r.v
            "-" -> l.v - r.v
            "*" -> l.v * r.v
            "/" -> if (truncates) l.v.divide(r.v, 0, RoundingMode.DOWN) else l.v.divide(r.v, MathContext.DECIMAL64)
            // Python's remainder takes the divisor's sign; the others keep the dividend's.
            "%" -> l.v.remainder(r.v).let { m -> if (dialect == Dialect.PYTHON && m.signum() != 0 && m.signum() != r.v.signum()) m + r.v else m }
            "**" -> r.v.takeIf { r.integral && it.signum() >= 0 && it <= BigDecimal(64) }?.let { l.v.pow(it.toInt()) } ?: return notEvaluated(op, node)
            "&", "|", "^", "<<", ">>", ">>>" -> {
                if (!whole) return notEvaluated(op, node)
                val a = l.v.toBigInteger()
                val b = r.v.toBigInteger()
                when (op) {
                    "&" -> a.and(b)
                    "|" -> a.or(b)
                    "^" -> a.xor(b)
                    "<<" -> a.shiftLeft(b.toInt().coerceIn(0, 64))
                    else -> a.shiftRight(b.toInt().coerceIn(0, 64))
                }.toBigDecimal()
            }
            else -> return notEvaluated(op, node)
        }
        return if (whole && (op != "/" || truncates)) Value.num(v) else Value.Num(v.round(MathContext.DECIMAL64), false)
    }

    /** `xs[i]`, `s[i]`, `m[k]`: negative indexes and the index error as the dialect has them. */
    fun index(node: SyntaxNode, target: SyntaxNode, key: SyntaxNode): Value {
        val c = eval(target)
        val k = eval(key)
        if (c is Value.Unknown) return c
        if (k is Value.Unknown) return k
        return when (c) {
            is Value.Arr -> position(c.items.size, k, node)?.let { c.items.getOrNull(it) ?: Value.Null } ?: notEvaluated("[]", node)
            is Value.Str -> position(c.s.length, k, node)?.let { c.s.getOrNull(it)?.let { ch -> Value.Str("$ch") } ?: Value.Null } ?: notEvaluated("[]", node)
            is Value.Obj -> c.fields[k.plain()]
                ?: if (dialect == Dialect.PYTHON) fail(errorValue("KeyError", k.show()), node) else syntax.zero(c.type?.substringAfter(']'))
            Value.Null -> fail(dialect.nullError(text(key).trim()), node)
            else -> notEvaluated("[]", node)
        }
    }

    /**
     * The list position [k] names (null when it is no whole number), or the dialect's index error; JS reads
     * past the end as undefined, given here as -1.
     */
    private fun position(size: Int, k: Value, node: SyntaxNode): Int? {
        var at = (k as? Value.Num)?.takeIf { it.integral }?.v?.toInt() ?: return null
        if (at < 0 && dialect.negativeIndexes) at += size
        if (at in 0 until size) return at
        if (dialect == Dialect.JS) return -1
        fail(errorValue(dialect.indexError, "Index $at out of bounds for length $size"), node)
    }

    /** A lambda, closure, arrow function or function literal as a value. */
    fun function(node: SyntaxNode, implicitParams: List<String> = emptyList()): Value.Fn {
        val list = node.field("parameters") ?: node.field("parameter")
            ?: node.child("lambda_parameters", "closure_parameters", "formal_parameters", "parameter_list")
        val names = list?.let { if (it.kind in NAMES) listOf(text(it).trim()) else parameters(it) }.orEmpty()
        return Value.Fn(names.ifEmpty { implicitParams }, node.field("body") ?: node, text(node))
    }

    /** The names in a parameter list, however each parameter is spelled. */
    private fun parameters(list: SyntaxNode): List<String> = list.children.filter { !it.isComment }.flatMap { p ->
        when {
            p.kind in NAMES -> listOf(text(p))
            p.fields("name").isNotEmpty() -> p.fields("name").map { text(it) }
            else -> listOfNotNull((p.field("pattern") ?: p.walk().firstOrNull { it.kind in NAMES })?.let { text(it) })
        }
    }

    /** Calls a function value with [args] in a scope of its own. */
    fun invoke(fn: Value.Fn, args: List<Value>): Value {
        scopes += fn.parameters.withIndex().associateTo(LinkedHashMap()) { (k, name) -> name to (args.getOrNull(k) ?: Value.Null) }
        destructure(fn, args)
        return try {
            blockValue(fn.body, false)
        } catch (returned: Returned) {
            // A bare Kotlin `return` in a lambda returns from the function around it; `return@forEach` from the lambda.
            if (dialect == Dialect.KOTLIN && fn.text.startsWith("{") && !returned.labelled) throw returned
            returned.value
        } finally {
            scopes.removeAt(scopes.size - 1)
        }
    }

    /** Gives each name of a parameter written as a pattern (`([k, v]) => k`, TypeScript's typed one too) its part of the argument. */
    private fun destructure(fn: Value.Fn, args: List<Value>) =
        fn.body.parent?.field("parameters")?.children?.filter { !it.isComment }?.forEachIndexed { k, p ->
            (p.field("pattern") ?: p).takeIf { it.kind in PATTERNS }?.let { bind(it, args.getOrNull(k) ?: Value.Null) }
        }

    /** The whole numbers from [from] to [to], stepping by [step]; past [MAX_PASSES] values it is not evaluated. */
    fun range(from: Value, to: Value, inclusive: Boolean, node: SyntaxNode, step: Long = 1L): Value {
        if (from is Value.Unknown) return from
        if (to is Value.Unknown) return to
        val a = (from as? Value.Num)?.takeIf { it.integral }?.v?.toLong()
        val b = (to as? Value.Num)?.takeIf { it.integral }?.v?.toLong()
        if (a == null || b == null) return Value.Unknown("`${normalize(text(node))}` is not a range of whole numbers")
        val end = if (inclusive) b else b - step
        val count = (end - a) / step + 1
        if (count > MAX_PASSES) return Value.Unknown("`${normalize(text(node))}` has $count values, more than this evaluator walks")
        return Value.Arr(LongProgression.fromClosedRange(a, end, step).mapTo(ArrayList()) { Value.num(it) })
    }

    fun isIncrement(node: SyntaxNode): Boolean = text(node).trim().let {
        it.startsWith("++") || it.startsWith("--") || it.endsWith("++") || it.endsWith("--")
    }

    /** `i++`, `--i`: the operand goes up or down by one. */
    fun increment(node: SyntaxNode) {
        val operand = node.field("argument") ?: node.field("operand") ?: node.firstNamed() ?: unsupported(node)
        val value = binary(if ("++" in text(node)) "+" else "-", eval(operand), Value.num(1), node)
        setTarget(operand, value)
        record(node, "assign", listOf(text(operand).trim() to value.show()))
    }

    /** The dialect's division-by-zero fault, or an unknown where the language carries on (Infinity, NaN). */
    fun divideByZero(node: SyntaxNode): Value = dialect.divideByZero()?.let { fail(it, node) }
        ?: Value.Unknown("`${normalize(text(node))}` divides by zero, which gives Infinity or NaN here")

    // ─── Truth and comparison ───────────────────────────────────────────

    /** Decides a condition; an unknown one stops the run naming what it needs. */
    fun truth(v: Value, cond: SyntaxNode, node: SyntaxNode): Boolean {
        val shown = condition(cond)
        if (v is Value.Unknown) stop(node, "`$shown` can't be decided: ${v.why}.", v.needs ?: normalize(text(cond)))
        return dialect.truthy(v) ?: stop(node, "`$shown` is ${v.show()}, not a condition this evaluator can decide.", null)
    }

    fun truthy(v: Value): Boolean? = dialect.truthy(v)

    fun equal(a: Value, b: Value): Boolean = when {
        a is Value.Num && b is Value.Num -> a.v.compareTo(b.v) == 0
        a is Value.Arr && b is Value.Arr -> a.items.size == b.items.size && a.items.indices.all { equal(a.items[it], b.items[it]) }
        a is Value.Obj && b is Value.Obj ->
            a.type == b.type && a.fields.keys == b.fields.keys && a.fields.all { (k, v) -> equal(v, b.fields.getValue(k)) }
        a is Value.Fn || a is Value.Unknown -> a === b
        else -> a == b
    }

    fun contains(container: Value, element: Value): Boolean? = when {
        element is Value.Unknown -> null
        container is Value.Arr -> container.items.any { equal(it, element) }
        container is Value.Str -> (element as? Value.Str)?.let { container.s.contains(it.s) }
        container is Value.Obj -> element.plain() in container.fields
        else -> null
    }

    /** Whether [value] is an instance of [type], by the type's simple name. */
    fun isA(value: Value, type: String): Boolean {
        val t = type.substringAfterLast('.')
        if (t in setOf("Any", "Object") && value != Value.Null) return true
        if (!dialect.primitivesAreInstances && (value is Value.Str || value is Value.Num || value is Value.Bool)) return false
        return when (value) {
            is Value.Str -> t in setOf("String", "CharSequence", "str")
            is Value.Num -> t in (if (value.integral) WHOLE_TYPES else FRACTION_TYPES) || t == "Number"
            is Value.Bool -> t in setOf("Boolean", "bool")
            is Value.Arr -> t in LISTS || t in setOf("Collection", "Iterable", "MutableList", "Array", "list", "tuple")
            is Value.Obj -> if (value.type == null) t in MAPS || t in setOf("MutableMap", "dict") else kindOf(value.type, t)
            is Value.Fn -> t.startsWith("Function")
            else -> false
        }
    }

    /** Whether an object of [actual] type counts as [wanted]: the same name, or loosely one of its supertypes. */
    private fun kindOf(actual: String, wanted: String): Boolean {
        val simple = actual.substringAfterLast('.').substringAfterLast("::")
        return simple == wanted || wanted in CATCH_ALL || simple in SUBTYPES[wanted].orEmpty() || supertype(simple)?.let { kindOf(it, wanted) } == true
    }

    // ─── Bindings ───────────────────────────────────────────────────────

    /** Writes [name] where it is bound, else binds it in the innermost scope. */
    operator fun set(name: String, value: Value) {
        (scopes.lastOrNull { name in it } ?: scopes.last())[name] = value
    }

    fun get(name: String): Value? = scopes.asReversed().firstNotNullOfOrNull { it[name] }

    /** Writes [value] to a name, a field, an element or a tuple of them. */
    fun setTarget(target: SyntaxNode, value: Value) {
        val parts = target.children.filter { !it.isComment && it.kind != "optional_chain" }
        when (target.kind) {
            in NAMES, "this", "self" -> text(target).trim().let { name ->
                // Kotlin and Java write a field of `this` by its bare name too, where no local holds the name.
                (get("this") as? Value.Obj)?.takeIf { get(name) == null && name in it.fields && (dialect == Dialect.KOTLIN || dialect == Dialect.JAVA) }
                    ?.fields?.set(name, value) ?: set(name, value)
            }
            "expression_list", "parenthesized_expression" ->
                if (parts.size == 1) setTarget(parts.single(), value) else spread(parts, value)
            "pattern_list", "tuple_pattern", "tuple", "tuple_expression", "array_pattern" -> spread(parts, value)
            // JS `{ name, total: t }` takes each field by its name.
            "object_pattern" -> parts.forEach { p ->
                setTarget(p.field("value") ?: p, (value as? Value.Obj)?.fields?.get(text(p.field("key") ?: p).trim()) ?: value as? Value.Unknown ?: Value.Null)
            }
            "directly_assignable_expression" -> {
                if (parts.size == 1) return setTarget(parts.single(), value)
                var owner = eval(parts.first())
                for (suffix in parts.drop(1).dropLast(1)) owner = suffixed(owner, suffix)
                val last = parts.last()
                if (last.kind == "indexing_suffix") put(owner, eval(last.firstNamed() ?: last), value, target)
                else putField(owner, text(last.firstNamed() ?: last).trim(), value, target)
            }
            in MEMBERS -> {
                val owner = target.field("object") ?: target.field("operand") ?: target.field("value") ?: parts.first()
                val name = target.field("property") ?: target.field("field") ?: target.field("attribute") ?: parts.last()
                putField(eval(owner), text(if (name.kind == "navigation_suffix") name.firstNamed() ?: name else name).trim(), value, target)
            }
            in INDEXES -> {
                val owner = target.field("array") ?: target.field("object") ?: target.field("value") ?: target.field("operand") ?: parts.first()
                val key = target.field("index") ?: target.field("subscript") ?: parts.last()
                put(eval(owner), eval(key), value, target)
            }
            else -> unsupported(target)
        }
    }

    private fun suffixed(owner: Value, suffix: SyntaxNode): Value = when (owner) {
        is Value.Obj -> if (suffix.kind == "indexing_suffix") owner.fields[eval(suffix.firstNamed() ?: suffix).plain()] ?: Value.Null
        else owner.fields[text(suffix.firstNamed() ?: suffix).trim()] ?: unknownPath(suffix.parent ?: suffix)
        is Value.Arr -> (eval(suffix.firstNamed() ?: suffix) as? Value.Num)?.let { owner.items.getOrNull(it.v.toInt()) } ?: Value.Null
        else -> owner
    }

    private fun spread(targets: List<SyntaxNode>, value: Value) {
        val items = (value as? Value.Arr)?.items
        targets.forEachIndexed { k, t -> setTarget(t, items?.getOrNull(k) ?: value as? Value.Unknown ?: Value.Null) }
    }

    private fun putField(owner: Value, name: String, value: Value, node: SyntaxNode) {
        when (owner) {
            is Value.Obj -> owner.fields[name] = value
            is Value.Arr -> name.toIntOrNull()?.let { position(owner.items.size, Value.num(it), node)?.takeIf { k -> k >= 0 }?.let { k -> owner.items[k] = value } }
            Value.Null -> fail(dialect.nullError(name), node)
            else -> Unit // An unknown owner keeps nothing.
        }
    }

    private fun put(owner: Value, key: Value, value: Value, node: SyntaxNode) {
        when (owner) {
            is Value.Obj -> if (key !is Value.Unknown) owner.fields[key.plain()] = value
            is Value.Arr -> {
                val k = (key as? Value.Num)?.v?.toInt() ?: return
                // JS writes past the end by growing the array.
                if (dialect == Dialect.JS && k == owner.items.size) owner.items += value
                else position(owner.items.size, key, node)?.takeIf { it >= 0 }?.let { owner.items[it] = value }
            }
            Value.Null -> fail(dialect.nullError(key.plain()), node)
            else -> Unit
        }
    }

    /** `lhs op rhs`: `=` writes the value, `+=` and the like combine it with the current one first; gives the value written. */
    fun assign(node: SyntaxNode, lhs: SyntaxNode, rhs: SyntaxNode, op: String): Value {
        // Kotlin's `x = null` has no node on the right (the rule hands the target again): it is read from the text.
        val bare = rhs.startByte < lhs.endByte
        val words = (if (bare) String(tree.bytes, lhs.endByte, node.endByte - lhs.endByte, Charsets.UTF_8) else op).trim().split(Regex("\\s+"))
        if (bare && (words.size != 2 || words[1] != "null")) unsupported(node)
        // Python's `x: int = 5` leaves its annotation before the `=`.
        val o = if (bare) words[0] else words.last()
        val right = { if (bare) Value.Null else eval(rhs) }
        val value = when (o) {
            "=", "", ":=" -> right()
            "??=", "||=", "&&=" -> current(lhs).let { current ->
                val keep = if (o == "??=") current != Value.Null else truthy(current) == (o == "||=")
                if (keep) current else right()
            }
            else -> binary(o.removeSuffix("="), current(lhs), right(), node)
        }
        setTarget(lhs, value)
        record(node, "assign", listOf(text(lhs).trim() to value.show()), unknown(value))
        return value
    }

    /** What [target] holds now: Kotlin's `a.b` or `a[i]` target is read through its suffixes. */
    private fun current(target: SyntaxNode): Value = if (target.kind != "directly_assignable_expression") eval(target)
        else target.children.filter { !it.isComment }.let { parts -> parts.drop(1).fold(eval(parts.first())) { owner, suffix -> suffixed(owner, suffix) } }

    /** Binds [name] (each name of a [pattern]) in the innermost scope to the value of [value] (null without one) and records it. */
    fun declare(node: SyntaxNode, name: String, value: SyntaxNode?, pattern: SyntaxNode? = null) {
        val v = value?.let { eval(it) } ?: Value.Null
        if (pattern != null && pattern.kind in PATTERNS) bind(pattern, v) else scopes.last()[name] = v
        declared(node, listOf(name to v), value?.let { isCall(it) } == true)
    }

    /** Binds each name of [pattern] in the innermost scope to its part of [value]: by position from a list, by name from an object. */
    private fun bind(pattern: SyntaxNode, value: Value) {
        pattern.walk().filter { it.kind in NAMES }.forEach { scopes.last()[text(it)] = Value.Null }
        setTarget(pattern, value)
    }

    /** Records bindings a rule has made; one made from a call is a call step. */
    fun declared(node: SyntaxNode, bindings: List<Pair<String, Value>>, fromCall: Boolean) {
        record(node, if (fromCall) "call" else "assign", bindings.map { (n, v) -> n to v.show() },
            bindings.firstNotNullOfOrNull { (_, v) -> v as? Value.Unknown }?.let { unknown(it) }.orEmpty())
    }

    private fun unknown(v: Value): String = (v as? Value.Unknown)?.let { "Not known: ${it.why}." }.orEmpty()

    // ─── Control flow ───────────────────────────────────────────────────

    /** `if`/`elif`/`else`: the first arm whose condition holds runs. */
    fun branch(node: SyntaxNode, cond: SyntaxNode, cons: SyntaxNode?, alts: List<SyntaxNode>) {
        if (decide(node, cond)) return cons?.let { exec(it) } ?: Unit
        for (alt in alts) {
            when (alt.kind) {
                "elif_clause" -> {
                    val c = alt.field("condition") ?: continue
                    if (decide(alt, c)) return alt.field("consequence")?.let { exec(it) } ?: Unit
                }
                "else_clause" -> return (alt.field("body") ?: alt.firstNamed())?.let { exec(it) } ?: Unit
                else -> return exec(alt)
            }
        }
    }

    private fun decide(node: SyntaxNode, cond: SyntaxNode): Boolean {
        val holds = truth(eval(cond), cond, node)
        record(node, "branch", listOf(condition(cond) to holds.toString()),
            if (holds) "`${condition(cond)}` holds: takes this branch." else "`${condition(cond)}` is false: skips this branch.")
        return holds
    }

    private fun condition(cond: SyntaxNode): String =
        normalize(text(cond)).let { if (cond.kind == "parenthesized_expression") it.removeSurrounding("(", ")") else it }.take(60)

    fun loopWhile(node: SyntaxNode, cond: SyntaxNode, body: SyntaxNode?) = passes(node) { pass ->
        truth(eval(cond), cond, node) && turn(node, pass, body, listOf(condition(cond) to "true"))
    }

    /** A C-style loop; its initializer has already run in the enclosing scope, its [updates] run after each pass. */
    fun loopFor(node: SyntaxNode, cond: SyntaxNode?, updates: List<SyntaxNode>, body: SyntaxNode?) = passes(node) { pass ->
        (cond == null || truth(eval(cond), cond, node)) &&
            turn(node, pass, body, cond?.let { listOf(condition(it) to "true") }).also { if (it) execAll(updates) }
    }

    /** Runs [body] once for each item of [iterable], bound by [bind]; keys of a map when [overKeys]. */
    fun loopOver(node: SyntaxNode, name: String, iterable: SyntaxNode, body: SyntaxNode?, overKeys: Boolean = false, bind: (Value) -> Unit) {
        val items: List<Value> = when (val over = eval(iterable)) {
            is Value.Arr -> over.items.toList()
            is Value.Str -> over.s.map { Value.Str(it.toString()) }
            is Value.Obj -> if (overKeys || dialect == Dialect.PYTHON) over.fields.keys.map { Value.Str(it) }
            else over.fields.map { (k, v) -> Value.Arr(mutableListOf(Value.Str(k), v)) }
            is Value.Unknown -> stop(node, "The loop runs over `${normalize(text(iterable))}`: ${over.why}.", over.needs ?: normalize(text(iterable)))
            Value.Null -> fail(dialect.nullError("iterator"), node)
            else -> stop(node, "`${normalize(text(iterable))}` is ${over.show()}, which this evaluator can't loop over.", null)
        }
        passes(node) { pass ->
            val item = items.getOrNull(pass - 1) ?: return@passes false
            bind(item)
            turn(node, pass, body, listOf(name to item.show()))
        }
    }

    fun loopForever(node: SyntaxNode, body: SyntaxNode?) = passes(node) { pass -> turn(node, pass, body, null) }

    /** Runs [body] [count] times; [each] binds the pass's names and gives the values to record. */
    fun loopTimes(node: SyntaxNode, count: Int, body: SyntaxNode?, each: (Int) -> List<Pair<String, String>>) = passes(node) { pass ->
        pass <= count && turn(node, pass, body, each(pass - 1))
    }

    /** Runs passes while [pass] says to go on, then records that the loop ended. */
    private inline fun passes(node: SyntaxNode, pass: (Int) -> Boolean) {
        var n = 0
        while (pass(++n)) Unit
        record(node, "loop", null, "The loop ends.")
    }

    /**
     * Pass [pass] of a loop: recorded with [values], then its body; false when it breaks. A pass past
     * [MAX_PASSES] stops the run there instead.
     */
    private fun turn(node: SyntaxNode, pass: Int, body: SyntaxNode?, values: List<Pair<String, String>>?): Boolean {
        if (pass > MAX_PASSES) {
            record(node, "loop", null, "Cut after $MAX_PASSES passes.", "stopped")
            throw Stopped("The loop at line ${node.startLine} ran $MAX_PASSES passes without ending; the walk stops there.", null, node.startLine)
        }
        record(node, "loop", values, "Pass $pass.")
        try {
            body?.let { exec(it) }
        } catch (_: Broke) {
            return false
        } catch (_: Continued) {
            // The rest of this pass is skipped.
        }
        return true
    }

    fun returnWith(node: SyntaxNode, value: Value): Nothing {
        if (value is Value.Unknown) stop(node, "The result can't be known: ${value.why}.", value.needs)
        record(node, "return", listOf("returns" to value.show()))
        throw Returned(value, text(node).startsWith("return@"))
    }

    fun throwValue(node: SyntaxNode, value: Value): Nothing {
        if (value is Value.Unknown) stop(node, "What is thrown can't be known: ${value.why}.", value.needs)
        fail(value, node)
    }

    fun breakLoop(node: SyntaxNode): Nothing = throw Broke

    fun continueLoop(node: SyntaxNode): Nothing = throw Continued

    /** `try`/`catch`/`finally` (and Python's `except`/`else`): a thrown value is caught by its type. */
    fun tryBlock(node: SyntaxNode) {
        val body = node.field("body") ?: node.children.firstOrNull { it.kind in CONTAINERS } ?: unsupported(node)
        val handlers = node.children.filter { it.kind in HANDLERS }
        val closing = (node.field("finalizer") ?: node.child("finally_clause", "finally_block"))?.let { block(it) }
        try {
            val threw = try {
                exec(body)
                false
            } catch (thrown: Thrown) {
                val handler = handlers.firstOrNull { h -> caught(h).let { it.isEmpty() || it.any { t -> t in CATCH_ALL || thrown.value is Value.Obj && kindOf(thrown.value.type.orEmpty(), t) } } }
                    ?: throw thrown
                val name = catchName(handler)
                name?.let { set(it, thrown.value) }
                record(handler, "catch", listOfNotNull(name?.let { it to thrown.value.show() }), "Catches ${thrown.value.show(60)}.")
                exec(block(handler))
                true
            }
            if (!threw) node.child("else_clause")?.let { exec(block(it)) }
        } catch (stopped: Stopped) {
            throw stopped
        } catch (signal: RuntimeException) {
            closing?.let { exec(it) }
            throw signal
        }
        closing?.let { exec(it) }
    }

    private fun block(clause: SyntaxNode): SyntaxNode =
        clause.field("body") ?: clause.children.lastOrNull { it.kind in CONTAINERS } ?: clause

    /** The type names a handler catches; none catches everything. */
    private fun caught(handler: SyntaxNode): List<String> {
        val types = when (handler.kind) {
            "catch_clause" -> handler.child("catch_formal_parameter")?.child("catch_type")?.children.orEmpty()
            "catch_block" -> listOfNotNull(handler.child("user_type"))
            else -> handler.children.firstOrNull { it.kind !in CONTAINERS && !it.isComment }
                ?.let { if (it.kind == "as_pattern") it.firstNamed() else it }
                ?.let { if (it.kind == "tuple") it.children else listOf(it) }.orEmpty()
        }
        return types.filter { !it.isComment }.map { text(it).trim().substringAfterLast('.') }
    }

    private fun catchName(handler: SyntaxNode): String? = when (handler.kind) {
        "catch_clause" -> handler.child("catch_formal_parameter")?.field("name") ?: handler.field("parameter")
        "catch_block" -> handler.child("simple_identifier")
        else -> handler.child("as_pattern")?.field("alias")
    }?.let { text(it).trim() }

    // ─── Faults and recording ───────────────────────────────────────────

    /** Throws [error] from [node] as the program would. */
    fun fail(error: Value, node: SyntaxNode): Nothing {
        record(node, "throw", listOf("throws" to error.show()))
        throw Thrown(error, node.startLine)
    }

    /** Stops the run at [node]: [why] in words, [needs] the value that would let it go on. */
    fun stop(node: SyntaxNode, why: String, needs: String?): Nothing {
        record(node, "stop", null, why, "stopped")
        throw Stopped(why, needs, node.startLine)
    }

    /** Stops the run at a construct this evaluator does not run. */
    fun unsupported(node: SyntaxNode): Nothing =
        stop(node, "`${node.kind}` (`${firstLine(node, 60)}`) is not supported by this evaluator.", null)

    fun record(node: SyntaxNode, kind: String, values: List<Pair<String, String>>? = null, note: String = "", outcome: String = "ran") {
        if (recorded.size >= MAX_STEPS) throw Stopped("The walk took more than $MAX_STEPS steps; it stops there.", null, node.startLine)
        val enter = entered.also { entered = null }
        recorded += Ran(node.startLine, node.endLine, kind, firstLine(node, 120), outcome, values.orEmpty(), note, enter)
    }

    companion object {
        /** The most passes one loop makes before the run is cut there. */
        const val MAX_PASSES = 1000

        /** The most steps one run records. */
        const val MAX_STEPS = 5000

        /** Statement-list and block kinds. */
        val CONTAINERS = setOf("block", "statement_block", "function_body", "control_structure_body", "statements", "constructor_body")

        /** Type annotations, skipped when looking for an initializer or an iterable. */
        val TYPE_KINDS = setOf(
            "user_type", "nullable_type", "function_type", "type_identifier", "type_annotation", "type_arguments",
            "type_constraints", "non_nullable_type", "parenthesized_type",
        )

        /** [text] as a key: whitespace runs (line breaks and indentation included) read as one space. */
        fun normalize(text: String): String =
            text.trim().removeSuffix(";").trim().replace(Regex("\\s+"), " ")
                .replace(Regex("\\s*\\.\\s*"), ".").replace(Regex("([(\\[]) "), "$1").replace(Regex(" ([)\\]])"), "$1")

        private val NAMES = setOf("identifier", "simple_identifier", "shorthand_property_identifier", "field_identifier", "shorthand_property_identifier_pattern")
        private val PATTERNS = setOf("array_pattern", "object_pattern")
        private val MEMBERS = setOf("navigation_expression", "field_access", "member_expression", "attribute", "selector_expression", "field_expression")
        private val INDEXES = setOf("subscript_expression", "array_access", "subscript", "indexing_expression", "index_expression")
        private val CALLS = setOf("call_expression", "call", "method_invocation", "new_expression", "object_creation_expression", "macro_invocation")
        private val WRAPPERS = setOf("expression_list", "await_expression", "try_expression", "parenthesized_expression", "value_argument", "postfix_expression", "as_expression")
        private val LITERALS = setOf("string", "string_literal", "number", "integer")
        private val HOLES = setOf("interpolation", "template_substitution", "interpolated_expression", "interpolated_identifier")
        private val HANDLERS = setOf("catch_clause", "catch_block", "except_clause")
        private const val DOLLAR = '$'.code.toByte()
        private const val BRACE = '}'.code.toByte()
        private val HOLE = Regex("\u0000(\\d+)\u0001")
        private val FIXED = Regex("^:\\.(\\d+)f$")
        private val STATIC_PATH = Regex("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*")
        private val RUST_SUFFIX = Regex("(i8|i16|i32|i64|i128|isize|u8|u16|u32|u64|u128|usize|f32|f64)$")
        private val ERROR_TYPE = Regex("(Exception|Error)$")
        private val LISTS = setOf("ArrayList", "LinkedList", "List", "Set", "HashSet", "LinkedHashSet", "TreeSet", "Array")
        private val MAPS = setOf("HashMap", "LinkedHashMap", "TreeMap", "Map")
        private val WHOLE_TYPES = setOf("Int", "Long", "Short", "Byte", "Integer", "int")
        private val FRACTION_TYPES = setOf("Double", "Float", "float")

        /** Catch types that take any thrown value. */
        private val CATCH_ALL = setOf("Exception", "Throwable", "Error", "BaseException")

        /** The faults the engine raises under the supertypes a catch may name. */
        private val SUBTYPES = mapOf(
            "RuntimeException" to setOf(
                "IllegalStateException", "IllegalArgumentException", "ArithmeticException", "NullPointerException",
                "IndexOutOfBoundsException", "StringIndexOutOfBoundsException", "NoSuchElementException",
                "NumberFormatException", "UnsupportedOperationException",
            ),
            "IllegalArgumentException" to setOf("NumberFormatException"),
            "IndexOutOfBoundsException" to setOf("StringIndexOutOfBoundsException"),
            "ArithmeticError" to setOf("ZeroDivisionError"),
            "LookupError" to setOf("IndexError", "KeyError"),
        )

        /** Backslash escapes as the six languages write them. */
        private fun unescape(s: String): String {
            if ('\\' !in s) return s
            val out = StringBuilder()
            var k = 0
            while (k < s.length) {
                val c = s[k++]
                if (c != '\\' || k == s.length) {
                    out.append(c)
                    continue
                }
                when (val e = s[k++]) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    'b' -> out.append('\b')
                    '0' -> out.append('\u0000')
                    'u' -> {
                        val braced = s.getOrNull(k) == '{'
                        val hex = if (braced) s.substring(k + 1).substringBefore('}') else s.drop(k).take(4)
                        out.appendCodePoint(hex.toIntOrNull(16) ?: 0xFFFD)
                        k += hex.length + if (braced) 2 else 0
                    }
                    '\n' -> Unit
                    else -> out.append(e)
                }
            }
            return out.toString()
        }
    }
}
