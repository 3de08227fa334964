package com.altatix.walkthrough.eval

import com.altatix.sourceparser.SyntaxNode
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/**
 * The dynamic value an evaluation carries between statements.
 *
 * Anything that can't actually be computed is [Unknown], which names the reason and, when known, what would be
 * needed to compute it.
 */
sealed interface Value {
    /** null / undefined / none. */
    data object Null : Value

    /** A numeric literal or an arithmetic result. [integral] tells whether [v] is a whole number. */
    data class Num(val v: BigDecimal, val integral: Boolean) : Value

    /** A string literal. */
    data class Str(val s: String) : Value

    /** `true` / `false`. */
    data class Bool(val b: Boolean) : Value

    /** A construct with no value: `return;`, `break`, `continue`. */
    data object Nothing : Value

    /** A list — `[a, b]`. Rendered `[1, 2]`. */
    data class Arr(val items: MutableList<Value>) : Value

    /**
     * A named thing whose individual fields are known — `Money(…)`, `TransferResult(…)`. Rendered as the type
     * followed by `{name=value, …}`; with no fields the type renders bare, and an untyped empty object as `{}`.
     */
    data class Obj(val type: String?, val fields: MutableMap<String, Value> = mutableMapOf()) : Value

    /** Something we can't (or won't claim to) compute; [why] is the human reason, [needs] is the missing dependency. */
    data class Unknown(val why: String, val needs: String? = null) : Value

    /**
     * A function *literal* — a lambda `(it) -> expr` or a lambda-block `{ … }` / `fun() { … }` — kept as a value:
     * its [parameters] and its [body] node. [text] is the source of the literal, for the printed value.
     */
    class Fn(val parameters: List<String>, val body: SyntaxNode, val text: String) : Value

    companion object {
        /**
         * Shared instances; as data classes they still compare equal to any Bool with the same
         * flag.
         */
        val TRUE: Bool = Bool(true)
        val FALSE: Bool = Bool(false)

        /**
         * A Long is always whole, so it is marked integral without checking scale.
         */
        fun num(n: Long): Num = Num(BigDecimal.valueOf(n), true)
        fun num(n: Int): Num = num(n.toLong())
        fun num(n: BigDecimal): Num =
            // Drop a trailing ".0" so `[amount=20000.00]` reads `[amount=20000]`; keep real decimals (`0.07`).
            if (n.stripTrailingZeros().scale() <= 0) {
                // A zero or negative scale after stripping means the number is whole, so DOWN
                // drops only zeros: 20000.00 becomes 20000 with scale 0.
                Num(n.setScale(0, RoundingMode.DOWN), true)
            } else {
                // Real decimals keep at most 16 significant digits, so a long quotient such as 1/3
                // stays bounded.
                Num(n.round(MathContext.DECIMAL64), false)
            }
    }
}

/** A compact, human phrase for a [Value] — at most [max] characters. */
fun Value.show(max: Int = 80): String {
    val s =
        when (val value = this) {
            is Value.Null -> "null"
            is Value.Nothing -> "nothing"
            is Value.Bool -> value.b.toString()
            is Value.Num ->
                if (value.integral) {
                    // Integral values were already set to scale 0 by num, so this conversion loses
                    // nothing.
                    value.v.toBigInteger().toString()
                } else {
                    // Non-integral values render without exponent: 7E-2 shows as 0.07.
                    value.v.stripTrailingZeros().toPlainString()
                }
            is Value.Str ->
                "\"" + value.s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
            is Value.Unknown -> "?"
            is Value.Arr ->
                value.items.take(8).joinToString(", ", "[", if (value.items.size > 8) ", …]" else "]") { it.show(24) }
            is Value.Obj -> {
                val t = value.type ?: ""
                t +
                    when {
                        value.fields.isNotEmpty() ->
                            value.fields.entries.take(4).joinToString(", ", "{", if (value.fields.size > 4) ", …}" else "}") { "${it.key}=${it.value.show(20)}" }
                        // An untyped object with no fields would otherwise render as an empty
                        // string.
                        value.type == null -> "{}"
                        else -> ""
                    }
            }
            // A lambda literal, collapsed to a single line.
            is Value.Fn -> value.text.replace(Regex("\\s+"), " ")
        }
    // The cut keeps max-1 characters plus the ellipsis, so the result is exactly max long.
    return if (s.length > max) s.take(max - 1) + "…" else s
}

/** A string value, unquoted; anything else as [show] renders it. */
fun Value.plain(): String = if (this is Value.Str) s else show(10000)

/** [Value.show] in function form, for `show(v, 200)` and `::show`. */
@JvmName("showValue")
fun show(v: Value, max: Int = 80): String = v.show(max)

/** [Value.plain] in function form, for `plain(v)` and `::plain`. */
@JvmName("plainValue")
fun plain(v: Value): String = v.plain()
