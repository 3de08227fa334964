/*
 * Supplies the Python rules for the shared interpreter. It maps Python's literal identifiers,
 * treats `math` as a static owner, and reads calls and keyword arguments from the grammar's named
 * fields. The init block registers rules for each node kind, and any kind not registered here
 * falls back to the common rules through Syntax. The operator hook either returns a
 * Python-specific result or returns null, which leaves the case to the generic operator logic.
 */
package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.NamedArgument
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.errorValue
import com.altatix.walkthrough.eval.plain
import java.math.RoundingMode

internal object PythonSyntax : Syntax() {

    override fun constant(name: String): Value? =
        when (name) {
            "None" -> Value.Null
            "True" -> Value.TRUE
            "False" -> Value.FALSE
            else -> null
        }

    override val staticOwners: Set<String> = setOf("math")

    override val constructsByName: Boolean = true

    override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        val target = node.field("function") ?: return null
        val args = arguments(node.field("arguments"))
        // A plain call such as `len(x)` keeps the whole trimmed function text as its target and
        // has no receiver. For `s.upper()` the target is the attribute name, and the object node
        // becomes the receiver.
        if (target.kind != "attribute") return CallSite(i.text(target).trim(), null, args)
        val property = target.field("attribute") ?: return null
        return CallSite(i.text(property), target.field("object"), args)
    }

    override fun namedArgument(i: Interpreter, node: SyntaxNode): NamedArgument? {
        if (node.kind != "keyword_argument") return null
        // A keyword argument with no name or value yields null rather than a partial argument.
        return NamedArgument(
            i.text(node.field("name") ?: return null),
            node.field("value") ?: return null,
            false,
        )
    }

    init {
        expression("conditional_expression") { node ->
            // value if condition else other -> children: value, condition, other
            val parts = node.children.filter { !it.isComment }
            // The destructuring needs at least three non-comment children, so fewer would throw.
            val (value, condition, other) = parts
            val wasTrue = truth(eval(condition), condition, node)
            eval(if (wasTrue) value else other)
        }

        expression("dictionary") { node ->
            Value.Obj(null, node.children
                .filter { it.kind == "pair" }
                .mapNotNull { pair ->
                    val key = pair.field("key")?.let { eval(it) }
                        ?.takeIf { value -> value !is Value.Unknown }
                        ?: return@mapNotNull null
                    // Keys that evaluate to Unknown are dropped, and a pair with no value maps to
                    // Null. The LinkedHashMap keeps source order, and a repeated key keeps its
                    // first position but takes the last value.
                    key.plain() to (pair.field("value")?.let { eval(it) } ?: Value.Null)
                }.toMap(LinkedHashMap()))
        }

        expression("interpolation") { node ->
            node.firstNamed()?.let { eval(it) } ?: Value.Nothing
        }

        expression("comparison_operator") { node ->
            // Chains a < b < c: each adjacent pair compares, the whole holds
            // when every link does.
            val parts = node.children.filter { !it.isComment }
            var left = eval(parts[0])
            // For a < b < c the links are (a, b) and (b, c); the operator text is whatever lies
            // between the two operands, and each operand is evaluated once.
            for (k in 0 until parts.size - 1) {
                val right = eval(parts[k + 1])
                // The operator is the source text between the two operands, so a multi-word
                // operator such as `not in` arrives whole.
                val outcome = binary(between(parts[k], parts[k + 1]).trim(), left, right, node)
                // An Unknown or false link ends the chain, so later operands are not evaluated.
                if (outcome != Value.TRUE) return@expression outcome
                left = right
            }
            Value.TRUE
        }

        statement("raise_statement") { node ->
            throwValue(node, node.firstNamed()?.let { eval(it) } ?: Value.Obj("Exception"))
        }

        statement("for_statement") { node ->
            val target = node.field("left") ?: unsupported(node)
            val name = text(target).trim()
            val iterable = node.field("right") ?: unsupported(node)
            // Each item is bound through setTarget on the target node itself, while the name text
            // is passed to loopOver.
            loopOver(node, name, iterable, node.field("body")) { setTarget(target, it) }
        }
    }

    override fun operator(i: Interpreter, op: String, l: Value, r: Value, node: SyntaxNode): Value? =
        when {
            op == "*" && l is Value.Str && r is Value.Num ->
                Value.Str(l.s.repeat(r.v.toInt().coerceIn(0, 1_000)))
            op == "//" && l is Value.Num && r is Value.Num ->
                if (r.v.signum() == 0) i.divideByZero(node)
                else Value.Num(l.v.divide(r.v, 0, RoundingMode.FLOOR), true)
            // Returning null leaves same-type `+` to the generic operator handling.
            op == "+" && (
                (l is Value.Num && r is Value.Num) || (l is Value.Str && r is Value.Str) ||
                    (l is Value.Arr && r is Value.Arr)) -> null
            // Any other `+` mix, such as a number plus a string, fails with a TypeError.
            op == "+" -> i.fail(
                errorValue("TypeError", "can only concatenate values of the same type"), node)
            else -> null
        }
}
