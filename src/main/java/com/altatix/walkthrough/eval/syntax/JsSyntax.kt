/*
 * Maps JavaScript and TypeScript syntax-tree nodes onto the shared interpreter: declarations,
 * C-style, for-in and for-of loops, object literals, awaits and type assertions, plus JS
 * constants, loose null equality and typeof. The handlers registered in init delegate to inherited
 * helpers. Each override returns null when it has nothing JS-specific to add, which leaves the
 * case to the base class.
 */
package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain

/** JavaScript and TypeScript. */
internal object JsSyntax : Syntax() {
    override val staticOwners =
        setOf("Math", "JSON", "Object", "Array", "Number", "String", "Boolean", "console", "Promise", "Date")

    init {
        statement("lexical_declaration", "variable_declaration") { n ->
            n.children.filter { it.kind == "variable_declarator" }.forEach { d ->
                val name = d.field("name") ?: unsupported(n)
                declare(n, text(name), d.field("value"), name)
            }
        }
        statement("for_statement") { n ->
            n.field("initializer")?.let(::exec)
            // The single optional increment becomes a list of zero or one items for loopFor.
            loopFor(n, n.field("condition"), listOfNotNull(n.field("increment")), n.field("body"))
        }
        statement("for_in_statement") { n ->
            val name = n.field("left")?.let(::text)?.trim() ?: unsupported(n)
            val iterable = n.field("right") ?: unsupported(n)
            // `in` enumerates keys, `of` enumerates values: the word between the target and the iterable.
            val word = between(n.field("left")!!, iterable)
            // For `for (const k in obj)` the text between is ` in `, so keys are iterated. For
            // `for (const x of xs)` it is ` of `, which yields values.
            val overKeys = Regex("\\bin\\b").containsMatchIn(word) && !word.contains(" of ")
            loopOver(n, name, iterable, n.field("body"), overKeys) { v -> setTarget(n.field("left")!!, v) }
        }
        expression("object") { n -> objectLiteral(n) }
        // Awaits and TypeScript's assertion family evaluate to their operand.
        expression("await_expression", "as_expression", "satisfies_expression", "non_null_expression", "type_assertion") { n ->
            n.firstNamed()?.let(::eval) ?: Value.Nothing
        }
    }

    /**
     * undefined is Nothing, and NaN and Infinity become Unknown with a reason. Any other name
     * returns null.
     */
    override fun constant(name: String): Value? = when (name) {
        "undefined" -> Value.Nothing
        "NaN", "Infinity" -> Value.Unknown("$name is not modelled", null)
        else -> null
    }

    override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        val callee = node.field("function") ?: return super.callSite(i, node)
        val args = arguments(node.field("arguments"))
        if (callee.kind != "member_expression") return CallSite(i.text(callee).trim(), null, args)
        val name = callee.field("property") ?: return null
        // A `?.` anywhere in the callee text, as in `a?.b.c()`, marks the call safe.
        return CallSite(i.text(name), callee.field("object"), args, safe = i.text(callee).contains("?."))
    }

    /** Loose equality takes `undefined` and `null` as equal; strict equality tells them apart. */
    override fun operator(i: Interpreter, op: String, l: Value, r: Value, node: SyntaxNode): Value? =
        if (op in setOf("==", "!=") && l in ABSENT && r in ABSENT) Value.Bool(op == "==") else null

    /**
     * Null and Nothing stand for null and undefined, so `null == undefined` gives Bool(true) and
     * `null != undefined` gives Bool(false).
     */
    private val ABSENT = setOf(Value.Null, Value.Nothing)

    /**
     * Anything that is not a number, string, boolean, function or Nothing reports object, and that
     * includes null.
     */
    override fun prefix(i: Interpreter, op: String, v: Value): Value? = when (op) {
        "typeof" -> Value.Str(
            when (v) {
                is Value.Num -> "number"; is Value.Str -> "string"; is Value.Bool -> "boolean"
                is Value.Fn -> "function"; Value.Nothing -> "undefined"; else -> "object"
            })
        else -> null
    }

    private fun Interpreter.objectLiteral(n: SyntaxNode): Value {
        // Insertion order is kept and later keys overwrite earlier ones, so in `{a: 1, ...o}` an
        // `a` in o wins.
        val fields = LinkedHashMap<String, Value>()
        for (c in n.children) {
            // Spreading an Unknown makes the whole literal Unknown, and spreading a non-object
            // adds nothing.
            when (c.kind) {
                "spread_element" -> when (val v = c.firstNamed()?.let(::eval)) {
                    is Value.Obj -> fields.putAll(v.fields)
                    is Value.Unknown -> return v
                    else -> Unit
                }
                "shorthand_property_identifier" -> fields[text(c)] = lookup(c)
                "pair" -> {
                    val k = c.field("key") ?: continue
                    // Computed keys are evaluated and flattened with plain, and the pair is
                    // dropped if the result is Unknown. String keys use their content, so `'a b':
                    // 1` stores `a b`. Other keys use their raw text.
                    val name = when (k.kind) {
                        "computed_property_name" ->
                            plain(k.firstNamed()?.let(::eval)?.takeIf { it !is Value.Unknown } ?: continue)
                        "string" -> (string(k) as? Value.Str)?.s ?: continue
                        else -> text(k)
                    }
                    fields[name] = c.field("value")?.let(::eval) ?: Value.Null
                }
                "method_definition" -> c.field("name")?.let { fields[text(it)] = function(c) }
            }
        }
        return Value.Obj(null, fields)
    }
}
