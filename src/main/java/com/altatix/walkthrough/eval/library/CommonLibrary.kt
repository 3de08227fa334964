package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import com.altatix.walkthrough.eval.show
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.util.regex.Pattern

/**
 * The common library: `Math` statics plus the string, list, number and boolean methods
 * that snippets use most.
 *
 * Built from [natives] builders, so adding a method is one `on` clause.
 */
internal object CommonLibrary : Library(
    functions = natives {
        on("Math.abs") { num()?.let { n -> Value.Num(n.v.abs(), n.integral) } }
        on("Math.min", "Math.max") {
            val ns = args.filterIsInstance<Value.Num>()
            // A null result covers both an empty call and any non-number argument.
            if (ns.size != args.size || ns.isEmpty()) null
            else if (name.endsWith("min")) ns.minBy { it.v } else ns.maxBy { it.v }
        }
        /**
         * Halves round up toward positive infinity, as Java's and JS's Math.round do, so -2.5
         * becomes -2 and 2.5 becomes 3.
         */
        on("Math.round") { num()?.let { n -> Value.Num((n.v + BigDecimal("0.5")).setScale(0, RoundingMode.FLOOR), true) } }
        on("Math.floor") { num()?.let { n -> Value.Num(n.v.setScale(0, RoundingMode.FLOOR), true) } }
        on("Math.ceil") { num()?.let { n -> Value.Num(n.v.setScale(0, RoundingMode.CEILING), true) } }
        on("Math.sqrt") { num()?.let { n -> Value.num(n.v.sqrt(MathContext.DECIMAL64)) } }
        /**
         * Computed in doubles, as Math.pow is in Java and JS, so 2 to the -1 is 0.5; a result that
         * is not finite is left unhandled.
         */
        on("Math.pow") { num(0)?.let { b -> num(1)?.let { e -> Math.pow(b.v.toDouble(), e.v.toDouble()).takeIf { it.isFinite() }?.let { Value.num(it.toBigDecimal()) } } } }
    },
    strings = natives {
        on("isEmpty") { Value.Bool(s.isEmpty()) }
        on("isNotEmpty") { Value.Bool(s.isNotEmpty()) }
        on("isBlank") { Value.Bool(s.isBlank()) }
        on("isNotBlank") { Value.Bool(s.isNotBlank()) }
        on("trim") { Value.Str(s.trim()) }
        on("trimStart", "trimLeft") { Value.Str(s.trimStart()) }
        on("trimEnd", "trimRight") { Value.Str(s.trimEnd()) }
        on("uppercase", "toUpperCase") { Value.Str(s.uppercase()) }
        on("lowercase", "toLowerCase") { Value.Str(s.lowercase()) }
        // Called with arguments, this gives no result, so count(predicate) is not mistaken for
        // length.
        on("length", "count") { if (args.isEmpty()) Value.num(s.length) else null }
        on("startsWith") { str()?.let { p -> Value.Bool(s.startsWith(p)) } }
        on("endsWith") { str()?.let { p -> Value.Bool(s.endsWith(p)) } }
        on("contains", "includes") { str()?.let { Value.Bool(s.contains(it)) } }
        on("indexOf") { str()?.let { Value.num(s.indexOf(it)) } }
        // without a separator the whole string is the only element; Java's separator is a regex, with trailing
        // empty strings dropped, and an empty one gives the characters in JS too
        on("split") {
            val parts = str()?.let { sep -> when {
                i.dialect == Dialect.JAVA -> Pattern.compile(sep).split(s).toList()
                sep.isEmpty() && i.dialect == Dialect.JS -> s.map { "$it" }
                else -> s.split(sep)
            } } ?: listOf(s)
            Value.Arr(parts.map { Value.Str(it) }.toMutableList())
        }
        on("replace", "replaceAll") { str(0)?.let { f -> str(1)?.let { t -> Value.Str(s.replace(f, t)) } } }
        on("substring", "slice") {
            val a = int(0) ?: 0
            val b = int(1) ?: s.length
            // Out-of-range bounds raise an error rather than clamping, unlike list slice, which
            // clamps both ends.
            if (a < 0 || b > s.length || a > b) fail("StringIndexOutOfBoundsException", "begin $a, end $b, length ${s.length}")
            else Value.Str(s.substring(a, b))
        }
        // The count is clamped to 0..1000 to bound the output size.
        on("repeat") { int()?.let { Value.Str(s.repeat(it.coerceIn(0, 1000))) } }
        // Only the first character of the pad argument is used; a missing or empty one falls back
        // to a space.
        on("padStart") { int()?.let { Value.Str(s.padStart(it, str(1)?.firstOrNull() ?: ' ')) } }
        on("padEnd") { int()?.let { Value.Str(s.padEnd(it, str(1)?.firstOrNull() ?: ' ')) } }
        // Unlike at, an out-of-range index yields no result.
        on("charAt") { int()?.let { k -> s.getOrNull(k)?.let { ch -> Value.Str("$ch") } } }
        // A negative index counts from the end, so at(-1) on "abc" gives "c"; out of range gives
        // Null rather than no result.
        on("at") { int()?.let { k -> s.getOrNull(if (k < 0) s.length + k else k)?.let { Value.Str("$it") } ?: Value.Null } }
        on("concat") { Value.Str(s + args.joinToString("", transform = ::plain)) }
        on("equals") { first?.let { Value.Bool(i.equal(receiver!!, it)) } }
        on("toString") { receiver }
    },
    lists = natives {
        on("size", "length", "count") { if (args.isEmpty()) Value.num(items.size) else null }
        on("isEmpty") { Value.Bool(items.isEmpty()) }
        on("isNotEmpty") { Value.Bool(items.isNotEmpty()) }
        on("contains", "includes") { first?.let { f -> Value.Bool(items.any { i.equal(it, f) }) } }
        on("indexOf") { first?.let { f -> Value.num(items.indexOfFirst { i.equal(it, f) }) } }
        on("at") { int()?.let { k -> items.getOrNull(if (k < 0) items.size + k else k) ?: Value.Null } }
        on("concat") {
            // JS `Array.concat` spreads array arguments and appends anything else
            Value.Arr((items + args.flatMap { (it as? Value.Arr)?.items ?: listOf(it) }).toMutableList())
        }
        // The default separator depends on the alias: ", " for joinToString, "," for join.
        on("join", "joinToString") { Value.Str(items.joinToString(str() ?: if (name == "joinToString") ", " else ",") { plain(it) }) }
        on("reverse", "reversed") { Value.Arr(items.reversed().toMutableList()) }
        on("slice") {
            // A negative end counts from the back, as JS does; both ends are then clamped and the
            // end is never below the start, so slice(5, 2) on three items gives an empty list.
            val from = (int(0) ?: 0).let { if (it < 0) items.size + it else it }.coerceIn(0, items.size)
            val to = (int(1) ?: items.size).let { if (it < 0) items.size + it else it }.coerceIn(from, items.size)
            Value.Arr(items.subList(from, to).toMutableList())
        }
        on("sum") {
            if (items.all { it is Value.Num }) {
                // The sum is integral only when every item is; an empty list sums to integral
                // zero.
                Value.Num(items.fold(BigDecimal.ZERO) { a, v -> a + (v as Value.Num).v }, items.all { (it as Value.Num).integral })
            } else null
        }
        // Mixed or non-comparable element types give no result.
        on("sorted") {
            if (items.all { it is Value.Num }) Value.Arr(items.sortedWith { a, b -> (a as Value.Num).v.compareTo((b as Value.Num).v) }.toMutableList())
            else if (items.all { it is Value.Str }) Value.Arr(items.sortedWith { a, b -> (a as Value.Str).s.compareTo((b as Value.Str).s) }.toMutableList())
            else null
        }
    },
    numbers = natives {
        on("toString") { Value.Str(show(number)) }
    },
    booleans = natives {
        on("toString") { Value.Str((receiver as Value.Bool).b.toString()) }
    },
) {
    // There is no further library to consult when a name is not found here.
    override val fallback: Library? get() = null
}
