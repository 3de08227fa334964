package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import java.math.RoundingMode

/**
 * Natives for JVM- and Kotlin-stdlib-named calls: global functions first, then the string, list,
 * number and object receiver forms.
 */
object JvmLibrary : Library(
    natives {
        on("println", "print", "System.out.println") { Value.Nothing }
        on(
            "listOf", "mutableListOf", "arrayListOf", "arrayOf", "setOf", "mutableSetOf",
            "List.of", "Set.of", "Arrays.asList",
        ) { Value.Arr(args.toMutableList()) }
        on("emptyList", "emptySet") { Value.Arr(mutableListOf()) }
        on("mapOf", "mutableMapOf", "hashMapOf") {
            // Only Pair objects become entries and any other argument is silently skipped; keys
            // are stringified with plain(), so 1 and "1" land in the same slot.
            Value.Obj(
                null,
                args.filterIsInstance<Value.Obj>().filter { it.type == "Pair" }
                    .associate { it.fields["first"]!!.plain() to it.fields["second"]!! },
            )
        }
        /**
         * Keys and values alternate in the argument list; an odd trailing key is dropped, so
         * Map.of("a", 1, "b") yields only "a".
         */
        on("Map.of") {
            Value.Obj(null, args.chunked(2).filter { it.size == 2 }.associate { it[0].plain() to it[1] })
        }
        on("require", "check", "assert") {
            // A non-Bool condition returns null, which leaves the call unhandled rather than
            // treating it as passed.
            val cond = first as? Value.Bool ?: return@on null
            if (!cond.b) {
                val type = if (name == "require") "IllegalArgumentException"
                else if (name == "check") "IllegalStateException" else "AssertionError"
                i.fail(Value.Obj(type, linkedMapOf("message" to (arg(1) ?: Value.Str("Failed requirement.")))), node)
            }
            Value.Nothing
        }
        on("requireNotNull", "checkNotNull", "Objects.requireNonNull") {
            if (first != Value.Null) first
            else i.fail(
                Value.Obj(
                    if (name == "checkNotNull") "IllegalStateException" else if (name.startsWith("Objects")) "NullPointerException" else "IllegalArgumentException",
                    linkedMapOf("message" to (arg(1) ?: Value.Str("Required value was null."))),
                ),
                node,
            )
        }
        on("error") {
            i.fail(Value.Obj("IllegalStateException", linkedMapOf("message" to (first ?: Value.Str("")))), node)
        }
        on("TODO") { fail("NotImplementedError", "An operation is not implemented.") }
        on("Objects.equals") { if (args.size == 2) Value.Bool(i.equal(args[0], args[1])) else null }
        on("String.valueOf") { first?.let { Value.Str(if (it == Value.Null) "null" else it.plain()) } }
        on("String.format") { str()?.let { Value.Str(Formats.printf(it, args.drop(1))) } }
        on("Integer.parseInt", "Long.parseLong") { parse(true) }
        on("Double.parseDouble") { parse(false) }
        on("abs") { num()?.let { Value.Num(it.v.abs(), it.integral) } }
        on("minOf", "maxOf", "min", "max") {
            val nums = args.filterIsInstance<Value.Num>()
            // Every argument must be a Num and there must be at least one; otherwise the call is
            // left unhandled.
            if (nums.size != args.size || nums.isEmpty()) return@on null
            // The result is the original Num, so its integral flag is kept as it was.
            if (name.startsWith("min")) nums.minBy { it.v } else nums.maxBy { it.v }
        }
    },

    /** `s.toInt()` etc — `toInt` throws NumberFormatException on junk (unlike `toIntOrNull`). */
    natives {
        on("toInt", "toLong") {
            // Parsing goes through Long for both toInt and toLong, so values outside Int range
            // still succeed here.
            s.trim().toLongOrNull()?.let { Value.num(it) }
                ?: fail("NumberFormatException", "For input string: \"$s\"")
        }
        on("toIntOrNull", "toLongOrNull") { s.trim().toLongOrNull()?.let { Value.num(it) } ?: Value.Null }
        on("toDouble") {
            // BigDecimal parsing keeps decimal digits exactly, so "0.1" stays 0.1 rather than a
            // binary approximation.
            s.trim().toBigDecimalOrNull()?.let { Value.num(it) }
                ?: fail("NumberFormatException", "For input string: \"$s\"")
        }
        on("toDoubleOrNull") { s.trim().toBigDecimalOrNull()?.let { Value.num(it) } ?: Value.Null }
        // A negative count is clamped to zero, so take(-2) gives an empty string instead of
        // throwing.
        on("take") { int()?.let { k -> Value.Str(s.take(k.coerceAtLeast(0))) } }
        on("drop") { int()?.let { k -> Value.Str(s.drop(k.coerceAtLeast(0))) } }
        // An out-of-range index yields null, which leaves the call unhandled instead of raising an
        // exception.
        on("get") { int()?.let { k -> s.getOrNull(k)?.let { c -> Value.Str(c.toString()) } } }
        on("equalsIgnoreCase") { str()?.let { o -> Value.Bool(s.equals(o, ignoreCase = true)) } }
    },

    /** List-receiver forms. */
    natives {
        on("first") { items.firstOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        on("last") { items.lastOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        on("firstOrNull") { items.firstOrNull() ?: Value.Null }
        on("lastOrNull") { items.lastOrNull() ?: Value.Null }
        on("get", "elementAt") {
            int()?.let { k ->
                items.getOrNull(k)
                    ?: fail("IndexOutOfBoundsException", "Index $k out of bounds for length ${items.size}")
            }
        }
        on("getOrNull") { int()?.let { k -> items.getOrNull(k) ?: Value.Null } }
        on("add") {
            // Add with no argument changes nothing but still reports true.
            first?.let { items.add(it) }
            Value.TRUE
        }
        // Removal goes by value equality and takes out only the first match.
        on("remove") { if (args.isNotEmpty()) Value.Bool(items.remove(args[0])) else null }
        on("removeLast") { items.removeLastOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        on("max", "maxOrNull") {
            // On an empty list, maxOrNull gives Null while max falls through as unhandled; a list
            // holding any non-Num is also left unhandled.
            items.filterIsInstance<Value.Num>().takeIf { it.size == items.size && it.isNotEmpty() }
                ?.maxBy { it.v }
                ?: if (items.isEmpty() && name == "maxOrNull") Value.Null else null
        }
        on("min", "minOrNull") {
            items.filterIsInstance<Value.Num>().takeIf { it.size == items.size && it.isNotEmpty() }
                ?.minBy { it.v }
                ?: if (items.isEmpty() && name == "minOrNull") Value.Null else null
        }
        on("distinct") { Value.Arr(items.distinct().toMutableList()) }
        on("take") { int()?.let { Value.Arr(items.take(it.coerceAtLeast(0)).toMutableList()) } }
        on("drop") { int()?.let { Value.Arr(items.drop(it.coerceAtLeast(0)).toMutableList()) } }
        // All of these produce a fresh copy, so toSet keeps duplicates and later edits never touch
        // the receiver.
        on("toList", "toMutableList", "toSet", "asList", "asSequence", "toTypedArray") {
            Value.Arr(items.toMutableList())
        }
    },

    /** Numeric-receiver forms. */
    natives {
        // Rounding goes toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
        on("toInt", "toLong") { Value.Num(number.v.setScale(0, RoundingMode.DOWN), integral = true) }
        on("toDouble") { Value.Num(number.v, integral = false) }
        on("coerceAtLeast") { num()?.let { m -> if (number.v < m.v) m else number } }
        on("coerceAtMost") { num()?.let { m -> if (number.v > m.v) m else number } }
        // The low bound is checked first, so when lo exceeds hi the result is lo.
        on("coerceIn") { num(0)?.let { lo -> num(1)?.let { hi -> if (number.v < lo.v) lo else if (number.v > hi.v) hi else number } } }
    },

    /** Object-receiver forms: exception messages (`e.getMessage()`) and map-style field access. */
    objects = natives {
        on("getMessage", "message") { obj.fields["message"] }
        // A missing key gives Null rather than leaving the call unhandled.
        on("get") { first?.let { obj.fields[it.plain()] ?: Value.Null } }
        on("containsKey") { first?.let { Value.Bool(it.plain() in obj.fields) } }
        on("size") { Value.num(obj.fields.size) }
    },
)
