package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Returned
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.errorValue
import com.altatix.walkthrough.eval.library.Formats
import com.altatix.walkthrough.eval.show

internal object RustSyntax : Syntax() {

    override fun constant(name: String): Value? = when (name) {
        "None" -> Value.Null
        else -> null
    }

    init {
        // Bindings and matching --------------------------------------------

        statement("let_declaration") { let(it) }

        statement("match_expression") { match(it, statement = true) }
        expression("match_expression") { match(it, statement = false) }

        statement("for_expression") { node ->
            val pattern = node.field("pattern") ?: unsupported(node)
            // The loop variable's name is the whole pattern text. The item is still bound by
            // matching the pattern.
            val name = text(pattern)
            val subject = node.field("value") ?: unsupported(node)
            loopOver(node, name, subject, node.field("body")) { item ->
                matches(pattern, item)
            }
        }
        statement("while_expression") { node ->
            val condition = node.field("condition") ?: unsupported(node)
            loopWhile(node, condition, node.field("body"))
        }
        statement("loop_expression") { node ->
            loopForever(node, node.field("body"))
        }

        statement("return_expression") { node ->
            returnWith(node, node.firstNamed()?.let { eval(it) } ?: Value.Nothing)
        }
        statement("break_expression") { node -> breakLoop(node) }
        statement("continue_expression") { node -> continueLoop(node) }

        // Expressions ------------------------------------------------------

        expression("try_expression") { node -> question(node) }

        expression("macro_invocation") { node -> macro(node) }

        expression("struct_expression") { node ->
            val type = node.field("name")?.let { text(it).substringAfterLast("::") }
            val fields = linkedMapOf<String, Value>()
            for (child in node.field("body")?.children ?: emptyList()) {
                when (child.kind) {
                    "field_initializer" -> {
                        val key = child.field("field") ?: continue
                        // A field without a value expression is stored as `Null`.
                        val value = child.field("value")?.let { eval(it) } ?: Value.Null
                        fields[text(key)] = value
                    }
                    // `Point { x, y }` is shorthand for `Point { x: x, y: y }`.
                    "shorthand_field_initializer" -> {
                        val key = child.firstNamed() ?: continue
                        fields[text(key)] = lookup(key)
                    }
                }
            }
            Value.Obj(type, fields)
        }

        // A path is looked up whole first.
        expression("scoped_identifier") { node ->
            val path = text(node)
            get(path) ?: run {
                val name = path.substringAfterLast("::")
                // A CamelCase last segment, as in `Shape::Circle`, names a
                // constructor; an all-caps one is a constant and is looked up.
                val type = name.firstOrNull()?.isUpperCase() == true &&
                    !name.all { it.isUpperCase() || it == '_' }
                // `Shape::Circle` becomes an empty object typed `Shape::Circle`. `Color::RED` (all
                // caps) and `i32::MAX` (lower-case start) are looked up instead.
                if (type) Value.Obj(path) else lookup(node)
            }
        }

        // `if let` and `while let`: whether the value fits the pattern.
        expression("let_condition") { node ->
            val value = node.field("value")?.let { eval(it) } ?: Value.Null
            when (value) {
                is Value.Unknown -> value
                else -> Value.Bool(node.field("pattern")?.let { matches(it, value) } == true)
            }
        }

        expression("reference_expression", "type_cast_expression") { node ->
            val operand = node.field("value") ?: node.firstNamed()
            operand?.let { eval(it) } ?: Value.Nothing
        }

        expression("unit_expression") { Value.Nothing }
    }

    override fun tail(i: Interpreter, body: SyntaxNode): Pair<List<SyntaxNode>, SyntaxNode>? {
        if (body.kind != "block") return null
        // Comments are dropped first, so a trailing comment never hides the tail expression.
        val statements = body.children.filter { !it.isComment }
        // An empty block has no tail.
        val last = statements.lastOrNull() ?: return null
        // A trailing `;` statement, a `let`, an empty statement or an item gives the block no
        // value. A bare final expression is returned as the tail, and so is a final `if` or `match`
        // without `;` (the grammar wraps it in an `expression_statement`), save in a function that
        // returns nothing.
        val unit = body.parent?.let { it.kind == "function_item" && it.field("return_type") == null } == true
        val terminated =
            last.kind == "expression_statement" &&
                (unit || i.text(last).trimEnd().endsWith(";") || i.isStatementOnly(last.firstNamed()?.kind.orEmpty())) ||
                last.kind == "let_declaration" ||
                last.kind == "empty_statement" ||
                last.kind.endsWith("_item")
        if (terminated) return null
        return statements.dropLast(1) to last
    }

    override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        val function = node.field("function") ?: return null
        val arguments = arguments(node.field("arguments"))
        // `parse::<T>(...)` calls the function under the generic arguments.
        val callee = if (function.kind == "generic_function") function.field("function") ?: function else function
        return when (callee.kind) {
            "field_expression" -> {
                val field = callee.field("field") ?: return null
                CallSite(i.text(field), callee.field("value"), arguments)
            }
            "scoped_identifier" -> CallSite(
                i.text(callee.field("name") ?: callee),
                null,
                arguments,
                i.text(callee).substringAfterLast("std::"),
            )
            else -> CallSite(i.text(callee).trim(), null, arguments)
        }
    }

    private fun Interpreter.let(node: SyntaxNode) {
        val pattern = node.field("pattern") ?: unsupported(node)
        val valueNode = node.field("value")
        // `let x;` with no initializer binds `Null`.
        val value = valueNode?.let { eval(it) } ?: Value.Null

        // `let PATTERN = value else { ... }`: when the value does not fit the
        // pattern, the else block runs.
        if (pattern.kind == "identifier") {
            set(text(pattern), value)
        } else if (matches(pattern, value) == false) {
            val alternative = node.child("else_clause", "block")
            // Without an else block, a failed or unevaluated match still records the declaration.
            if (alternative != null) {
                exec(alternative)
                return
            }
        }

        declared(
            node,
            listOf(text(pattern).take(40) to value),
            valueNode?.let { isCall(it) } == true,
        )
    }

    private fun Interpreter.match(node: SyntaxNode, statement: Boolean): Value {
        val subject = eval(node.field("value") ?: unsupported(node))
        // An unknown subject cannot pick an arm, so evaluation stops here and names what the value
        // depends on.
        if (subject is Value.Unknown) {
            stop(
                node,
                "Which arm matches depends on ${subject.why}",
                subject.needs
                    ?: Interpreter.normalize(text(node.field("value") ?: unsupported(node))),
            )
        }

        for (arm in node.field("body")?.children.orEmpty().filter { it.kind == "match_arm" }) {
            val pattern = arm.field("pattern") ?: continue

            // The grammar wraps the pattern in `match_pattern`, with an `if`
            // guard alongside. `_` carries no pattern at all.
            val inner = pattern.children.filter { it.field != "condition" && !it.isComment }.firstOrNull()
            val fits = when {
                inner == null -> text(pattern).trim() == "_"
                else -> matches(inner, subject)
                    ?: stop(node, "Whether `${text(pattern).take(40)}` matches ${subject.show()} is not evaluated.", null)
            }
            if (!fits) continue

            // The guard is written inside the pattern node, and it is a real
            // condition. The pattern has been bound by the time it runs.
            val guard = pattern.field("condition")
            // A false guard moves on to the next arm. Names the pattern bound stay set.
            if (guard != null && !truth(eval(guard), guard, node)) continue

            record(arm, "branch", listOf(text(pattern).trim().take(50) to "true"),
                "Matches `${text(pattern).trim().take(50)}`.")
            val body = arm.field("value") ?: return Value.Nothing
            return when {
                // A block arm yields its tail value, or nothing when used as a statement.
                body.kind in Interpreter.CONTAINERS -> blockValue(body, statement)
                // Statement-only forms such as loops are executed for effect when the match is a
                // statement.
                statement && isStatementOnly(body.kind) -> { exec(body); Value.Nothing }
                else -> eval(body)
            }
        }

        // A `match` in Rust must be exhaustive, so this is a gap in the picture
        // rather than a program that can fall through.
        stop(node, "No arm of the match fits ${subject.show()}.", null)
    }

    @Suppress("ReturnCount")
    private fun Interpreter.matches(p: SyntaxNode, v: Value): Boolean? {
        // The type of a value, as a pattern names it.
        fun typeOf(x: Value): String? = (x as? Value.Obj)?.type?.substringAfterLast("::")

        val source = text(p).trim()
        return when (p.kind) {
            "_" -> true

            // A bare name is a binding, unless it starts upper-case: then it
            // names a constructor, such as `None` or `Guest`, and only fits a
            // value of that type.
            "identifier" -> when {
                source == "_" -> true
                // This is checked before the upper-case rule. `Value.Null` has no type, so
                // `typeOf` would never equal `None`.
                source == "None" -> v == Value.Null
                // `Guest` fits an object typed `Guest` or `Role::Guest`, since only the last
                // segment is compared.
                source.first().isUpperCase() -> typeOf(v) == source
                else -> { set(source, v); true }
            }
            "mut_pattern", "ref_pattern", "reference_pattern" ->
                p.children.lastOrNull { !it.isComment }?.let { matches(it, v) }

            "tuple_pattern" -> {
                // Tuples are held as arrays. A value shorter than the pattern fails, but extra
                // trailing items are not checked.
                val items = (v as? Value.Arr)?.items ?: return false
                p.children.filter { !it.isComment }.withIndex().all { (index, sub) ->
                    items.getOrNull(index)?.let { matches(sub, it) } == true
                }
            }

            // A path such as `Color::Red` fits an object of that type, written
            // in full or by its last segment.
            "scoped_identifier" -> (v as? Value.Obj)?.type?.let {
                it == source || it.substringAfterLast("::") == source.substringAfterLast("::")
            } == true

            // `name @ (a, b)` binds the whole thing and then looks inside it.
            "captured_pattern" -> {
                val parts = p.children.filter { !it.isComment }
                val inner = parts.lastOrNull() ?: return null
                matches(inner, v)?.also { if (it) parts.firstOrNull()?.let { name -> set(text(name), v) } }
            }

            // `pattern if guard`: the pattern is matched here; the guard runs
            // in the match with what the pattern bound.
            "match_pattern" -> {
                val inner = p.children.firstOrNull { it.field != "condition" }
                // With no sub-pattern, or one whose kind is not evaluated, only `_` fits.
                if (inner != null) matches(inner, v) ?: (source == "_") else source == "_"
            }

            // `Email { address, .. }`: the fields the pattern names are bound,
            // the rest are left alone.
            "struct_pattern" -> {
                val obj = v as? Value.Obj ?: return false
                val type = p.field("type")?.let { text(it).substringAfterLast("::") }
                if (type != null && typeOf(obj) != type) return false
                p.children.filter { it.kind == "field_pattern" }.all { field ->
                    val key = field.field("name")?.let { text(it) } ?: return@all false
                    // A field the object lacks fails the whole pattern instead of binding nothing.
                    val actual = obj.fields[key] ?: return@all false
                    val sub = field.field("pattern")
                    // The shorthand `address` binds the field under its own name.
                    if (sub == null) {
                        set(key, actual)
                        true
                    } else {
                        matches(sub, actual) == true
                    }
                }
            }

            // `Some(x)`, `Ok(value)`, `Message::Text(body)` - a struct pattern
            // whose fields are numbered.
            "tuple_struct_pattern" -> {
                val name = p.field("type") ?: return null
                val type = text(name).substringAfterLast("::")
                val obj = v as? Value.Obj ?: return false
                if (typeOf(obj) != type) return false
                // The fields are stored under their index: `0`, `1`, ...
                p.children.filter { it.field != "type" && !it.isComment }.withIndex().all { (index, child) ->
                    val field = obj.fields[index.toString()] ?: Value.Nothing
                    matches(child, field) == true
                }
            }

            // `1..=3`, and the unbounded forms. Only numbers match; the ends are
            // evaluated, so they need not be literals.
            "range_pattern" -> {
                // The ends are evaluated before the value's type is checked.
                val ends = p.children.filter { !it.isComment }.map { eval(it) }
                val n = (v as? Value.Num)?.v ?: return false
                // A lone end written after `..`, as in `..=5`, is the upper bound.
                val upperOnly = source.trimStart().startsWith("..")
                val lo = if (upperOnly) null else ends.getOrNull(0)?.let { (it as? Value.Num)?.v }
                val hi = ends.getOrNull(if (upperOnly) 0 else 1)?.let { (it as? Value.Num)?.v }
                (lo == null || n >= lo) &&
                    (hi == null || if (source.contains("..=")) n <= hi else n < hi)
            }
            "or_pattern" -> p.children.filter { !it.isComment }.any { matches(it, v) == true }

            // Literals are matched by value. Computing the pattern and
            // comparing is right for negatives and string constants; comparing
            // texts would not be.
            "integer_literal", "float_literal", "string_literal",
            "char_literal", "boolean_literal", "negative_literal" ->
                equal(eval(p), v)

            else -> null
        }
    }

    private fun Interpreter.question(node: SyntaxNode): Value {
        val value = node.firstNamed()?.let { eval(it) } ?: return Value.Nothing
        val name = (value as? Value.Obj)?.type
        return when {
            // `None` is held as `Value.Null`, so `?` returns early on `None` as well as on
            // `Err(...)`. The value is thrown as it is, not unwrapped.
            name == "Err" || value == Value.Null -> {
                record(node, "return", listOf("returns" to value.show()), "`?` returns the error at once.")
                throw Returned(value)
            }
            // `Ok(v)` and `Some(v)` keep their payload under field `0`. A missing field gives
            // `Nothing`.
            name == "Ok" || name == "Some" -> value.fields["0"] ?: Value.Nothing
            else -> value
        }
    }

    private fun Interpreter.macro(node: SyntaxNode): Value {
        // A macro without a readable path is unknown, quoting at most 40 characters of its first
        // line.
        val path = node.field("macro") ?: return Value.Unknown("`${firstLine(node, 40)}` is not evaluated", null)
        val name = text(path).substringAfterLast("::")

        // Drops the delimiters of the token tree. `println!("{}", x)` gives `"{}", x`, and a blank
        // result means no arguments.
        val raw = node.child("token_tree")?.let { text(it).trim().drop(1).dropLast(1) } ?: ""
        // The arguments are parsed as a tuple inside a throwaway function.
        val args: List<Value> = if (raw.isBlank()) {
            emptyList()
        } else {
            // The arguments are wrapped as `(raw,)`. The trailing comma keeps a single argument a
            // tuple, since `(x)` alone would parse as a parenthesised expression and no
            // `tuple_expression` would be found. A parse error gives an unknown value rather than
            // a partial list.
            val parsed = runCatching { SyntaxParser.parse("rust", "fn __m() { let __a = ($raw,); }") }
                .getOrNull()
                ?.takeIf { !it.hasError }
                ?: return Value.Unknown("the arguments of `$name!` are not read", null)
            val tuple = parsed.root.walk().firstOrNull { it.kind == "tuple_expression" }
                ?: return Value.Unknown("the arguments of `$name!` are not read", null)
            // The argument nodes belong to the throwaway tree, so they are evaluated through an
            // interpreter over that tree, not over the current one.
            val side = over(parsed)
            tuple.children.filter { !it.isComment }.map { side.eval(it) }
        }
        // An unknown argument makes the whole macro unknown, except in `vec!`,
        // which keeps it as an element.
        if (name != "vec") args.firstOrNull { it is Value.Unknown }?.let { return it }

        // The formatted text of the first argument. `{name}` reads the value of `name`.
        fun text(): String =
            (args.firstOrNull() as? Value.Str)?.s
                ?.let { Formats.rust(it, args.drop(1)) { n -> get(n) } }
                ?: ""

        return when (name) {
            "vec" -> Value.Arr(args.toMutableList())
            "format" -> Value.Str(text())

            // Printing gives nothing back.
            "println", "print", "eprintln", "eprint", "write", "writeln" -> Value.Nothing

            "panic", "todo", "unreachable" ->
                fail(errorValue("panic", text().ifEmpty { name }), node)

            "assert" -> {
                // A first argument that is not a boolean, or is missing, does not fail.
                val ok = (args.firstOrNull() as? Value.Bool)?.b
                if (ok == false) fail(errorValue("panic", "assertion failed"), node)
                Value.Nothing
            }
            "assert_eq", "assert_ne" -> {
                val a = args.getOrNull(0)
                val b = args.getOrNull(1)
                // With fewer than two arguments nothing is compared. `assert_eq` fails on unequal
                // values, `assert_ne` on equal ones.
                if (a != null && b != null && equal(a, b) != (name == "assert_eq")) {
                    fail(errorValue("panic", "assertion `$name` failed: ${a.show()} vs ${b.show()}"), node)
                }
                Value.Nothing
            }

            else -> Value.Unknown("the macro `$name!` is not evaluated", null)
        }
    }

}
