/*
 * Builds one library object from five native tables: global and static functions, then string,
 * array, number and map-style object methods. Each `on` call registers one handler under one or
 * more names. Handlers read the receiver and arguments through helpers such as `first`, `str`,
 * `int` and `num`. Many handlers yield null when an argument is missing or of another kind.
 */
package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.Value.Arr
import com.altatix.walkthrough.eval.Value.Bool
import com.altatix.walkthrough.eval.Value.Null
import com.altatix.walkthrough.eval.Value.Num
import com.altatix.walkthrough.eval.Value.Obj
import com.altatix.walkthrough.eval.Value.Str
import com.altatix.walkthrough.eval.Value.Unknown
import com.altatix.walkthrough.eval.plain
import java.math.RoundingMode

/**
 * The JavaScript-like standard library: the console, Math / Number / Object / Array / JSON statics,
 * and the string, array, number, and map methods.
 */
object JsLibrary : Library(natives {
    // Console output produces no value.
    on("console.log", "console.info", "console.warn", "console.error", "console.debug") {
        Value.Nothing
    }

    on("Number.isFinite", "isFinite") { Value.Bool(first is Num) }
    on("Number.isInteger", "Number.isSafeInteger") {
        val n = first as? Num
        // A value counts as an integer if it is flagged integral or has no fractional digits once
        // trailing zeros are stripped, e.g. 3.00 strips to scale 0 and passes, while 3.5 keeps
        // scale 1 and fails.
        Value.Bool(n != null && (n.integral || n.v.stripTrailingZeros().scale() <= 0))
    }
    on("Number.isNaN", "isNaN") { Value.FALSE }   // NaN doesn't exist in this model
    on("Array.isArray") { Value.Bool(first is Arr) }
    on("Array.of") { Arr(args.toMutableList()) }
    on("Object.keys") { (first as? Obj)?.let { Arr(it.fields.keys.map<String, Value> { k -> Str(k) }.toMutableList()) } }
    on("Object.values") { (first as? Obj)?.let { Arr(it.fields.values.toMutableList()) } }
    on("Object.entries") {
        (first as? Obj)?.let {
            Arr(it.fields.entries.map<Map.Entry<String, Value>, Value> { e -> Arr(mutableListOf(Str(e.key), e.value)) }
                .toMutableList())
        }
    }
    on("JSON.stringify") { first?.let { Str(Formats.json(it)) } }

    /**
     * Rounding DOWN truncates toward zero, so -2.7 becomes -2.
     */
    on("Math.trunc") { num()?.let { n -> Num(n.v.setScale(0, RoundingMode.DOWN), true) } }
    on("Math.sign") { num()?.let { Value.num(it.v.signum()) } }

    on("String") { first?.let { Str(plain(it)) } }
    on("Boolean") { first?.let { i.truthy(it)?.let { b -> Bool(b) } } }
    on("parseInt", "parseFloat", "Number") {
        // parseInt truncates numbers, and other names pass them through unchanged. Strings are
        // trimmed and parsed as decimals, so " 4.9 " gives 4 under parseInt and 4.9 otherwise.
        // Unparsable text becomes Unknown, and other kinds yield null.
        when (val v = first) {
            is Num -> if (name == "parseInt") Num(v.v.setScale(0, RoundingMode.DOWN), true) else v
            is Str -> v.s.trim().toBigDecimalOrNull()?.let { n ->
                if (name == "parseInt") Num(n.setScale(0, RoundingMode.DOWN), true) else Value.num(n)
            } ?: Unknown("`$name(\"${v.s}\")` is NaN, which this evaluator does not model", null)
            else -> null
        }
    }
}, natives {
    // Only the first match is replaced, and the pattern is literal text.
    on("replace") { str(0)?.let { str(1)?.let { to -> Str(s.replaceFirst(it, to)) } } }
    // JS `slice`: a negative end counts from the back and both ends are clamped, never failing.
    on("slice") {
        // For "hello".slice(-3), from is 5-3=2 and end defaults to 5, giving "llo". Clamping end
        // to at least from keeps substring from throwing.
        val from = (int(0) ?: 0).let { if (it < 0) s.length + it else it }.coerceIn(0, s.length)
        Str(s.substring(from, (int(1) ?: s.length).let { if (it < 0) s.length + it else it }.coerceIn(from, s.length)))
    }
    // compareTo may return any int, so clamping keeps only its sign.
    on("localeCompare") { str()?.let { Value.num(s.compareTo(it).coerceIn(-1, 1)) } }
}, natives {
    on("push") { items.addAll(args); Value.num(items.size) }
    on("pop") { items.removeLastOrNull() ?: Null }
}, natives {
    // With HALF_UP, 1.005 to 2 places gives "1.01". toPlainString avoids exponent notation.
    on("toFixed") { int()?.let { Str(number.v.setScale(it, RoundingMode.HALF_UP).toPlainString()) } }
}, objects = natives {
    // Keys are matched by the argument's plain string form.
    on("has") { first?.let { Bool(obj.fields.containsKey(plain(it))) } }
    on("get") { first?.let { obj.fields[plain(it)] ?: Null } }
})
