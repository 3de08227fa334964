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
        /**
         * Printing produces no output here; the call just evaluates to Value.Nothing.
         */
        on("println", "print", "System.out.println") { Value.Nothing }
        /**
         * Lists, sets and arrays all become one mutable Value.Arr holding the args in order, so
         * set forms keep duplicates: setOf(1, 1) gives two elements.
         */
        on(
            "listOf", "mutableListOf", "arrayListOf", "arrayOf", "setOf", "mutableSetOf",
            "List.of", "Set.of", "Arrays.asList",
        ) { Value.Arr(args.toMutableList()) }
        on("emptyList", "emptySet") { Value.Arr(mutableListOf()) }
        /**
         * Only args that are Obj of type "Pair" become entries, keyed by plain() of first; other
         * args are dropped, and a later pair with the same key overwrites an earlier one. The !!
         * expects every Pair to have first and second fields.
         */
        on("mapOf", "mutableMapOf", "hashMapOf") {
            Value.Obj(
                null,
                args.filterIsInstance<Value.Obj>().filter { it.type == "Pair" }
                    .associate { it.fields["first"]!!.plain() to it.fields["second"]!! }.toMutableMap(),
            )
        }
        on("Map.of") {
            // Args alternate key and value; chunked(2) pairs them, and a trailing odd arg is
            // dropped, so Map.of("a", 1, "b") gives just a to 1.
            Value.Obj(null, args.chunked(2).filter { it.size == 2 }.associate { it[0].plain() to it[1] }.toMutableMap())
        }
        on("require", "check", "assert") {
            // A non-Bool condition returns null, which leaves the call unhandled rather than
            // treating it as passed. Kotlin's lazy message `require(ok) { "..." }` is called for its text.
            val cond = first as? Value.Bool ?: return@on null
            // When index 1 is a function it is invoked with no args for the message text, even if
            // the condition holds; otherwise the raw second arg is used.
            val message = fn(1)?.let { i.invoke(it, emptyList()) } ?: arg(1)
            if (!cond.b) {
                // The exception type follows the called name: require gives
                // IllegalArgumentException, check IllegalStateException, assert AssertionError.
                val type = if (name == "require") "IllegalArgumentException"
                else if (name == "check") "IllegalStateException" else "AssertionError"
                i.fail(Value.Obj(type, linkedMapOf("message" to (message ?: Value.Str("Failed requirement.")))), node)
            }
            Value.Nothing
        }
        on("requireNotNull", "checkNotNull", "Objects.requireNonNull") {
            // With no args first is null, which is not Value.Null, so null is returned and the
            // call is left unhandled.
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
            // With no argument the message is an empty Str.
            i.fail(Value.Obj("IllegalStateException", linkedMapOf("message" to (first ?: Value.Str("")))), node)
        }
        on("TODO") { fail("NotImplementedError", "An operation is not implemented.") }
        /**
         * Only exactly two args are handled; equality is the interpreter's equal, not Kotlin ==.
         */
        on("Objects.equals") { if (args.size == 2) Value.Bool(i.equal(args[0], args[1])) else null }
        /**
         * Value.Null renders as the text "null"; other values use plain().
         */
        on("String.valueOf") { first?.let { Value.Str(if (it == Value.Null) "null" else it.plain()) } }
        /**
         * The first arg is the format string and the rest are its arguments.
         */
        on("String.format") { str()?.let { Value.Str(Formats.printf(it, args.drop(1))) } }
        /**
         * Both names share parse with whole = true, so a Num argument is truncated toward zero
         * rather than rejected.
         */
        on("Integer.parseInt", "Long.parseLong") { parse(this, true) }
        on("Double.parseDouble") { parse(this, false) }
        /**
         * The integral flag is kept, so abs(-3) stays a whole number.
         */
        on("abs") { num()?.let { Value.Num(it.v.abs(), it.integral) } }
        /**
         * Every argument must be a Num; mixed or empty args return null. The winning Num is
         * returned as is, and on ties the earliest one wins.
         */
        on("minOf", "maxOf", "min", "max") {
            val nums = args.filterIsInstance<Value.Num>()
            if (nums.size != args.size || nums.isEmpty()) return@on null
            if (name.startsWith("min")) nums.minBy { it.v } else nums.maxBy { it.v }
        }
    },

    /** `s.toInt()` etc — `toInt` throws NumberFormatException on junk (unlike `toIntOrNull`). */
    natives {
        // The receiver is trimmed before parsing, so " 42 " gives 42, but the failure message
        // quotes the untrimmed text. "3000000000".toInt() fails while toLong accepts it.
        on("toInt", "toLong") {
            // toInt takes only values in Int range, as Kotlin does.
            (if (name == "toInt") s.trim().toIntOrNull()?.toLong() else s.trim().toLongOrNull())?.let { Value.num(it) }
                ?: fail("NumberFormatException", "For input string: \"$s\"")
        }
        on("toIntOrNull", "toLongOrNull") { (if (name == "toIntOrNull") s.trim().toIntOrNull()?.toLong() else s.trim().toLongOrNull())?.let { Value.num(it) } ?: Value.Null }
        on("toDouble") {
            s.trim().toBigDecimalOrNull()?.let { Value.num(it) }
                ?: fail("NumberFormatException", "For input string: \"$s\"")
        }
        on("toDoubleOrNull") { s.trim().toBigDecimalOrNull()?.let { Value.num(it) } ?: Value.Null }
        // A negative count fails as in Kotlin: take(-2) is an IllegalArgumentException.
        on("take") { int()?.let { k -> Value.Str(s.take(counted(k))) } }
        on("drop") { int()?.let { k -> Value.Str(s.drop(counted(k))) } }
        // An index outside the string gives null, so the call is left unhandled here.
        on("get") { int()?.let { k -> s.getOrNull(k)?.let { c -> Value.Str(c.toString()) } } }
        on("equalsIgnoreCase") { str()?.let { o -> Value.Bool(s.equals(o, ignoreCase = true)) } }
    },

    /** List-receiver forms. */
    natives {
        on("first") { items.firstOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        on("last") { items.lastOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        on("firstOrNull") { items.firstOrNull() ?: Value.Null }
        on("lastOrNull") { items.lastOrNull() ?: Value.Null }
        // For a 3-item list, get(5) fails with "Index 5 out of bounds for length 3".
        on("get", "elementAt") {
            int()?.let { k ->
                items.getOrNull(k)
                    ?: fail("IndexOutOfBoundsException", "Index $k out of bounds for length ${items.size}")
            }
        }
        on("getOrNull") { int()?.let { k -> items.getOrNull(k) ?: Value.Null } }
        // Appends in place to the receiver's list and always answers TRUE; with no argument
        // nothing is added.
        on("add") {
            first?.let { items.add(it) }
            Value.TRUE
        }
        // Removes the first element equal to the argument and reports whether one was found.
        on("remove") { if (args.isNotEmpty()) Value.Bool(items.remove(args[0])) else null }
        on("removeLast") { items.removeLastOrNull() ?: fail("NoSuchElementException", "List is empty.") }
        // Every item must be a Num and the list non-empty. An empty list gives Null only for
        // maxOrNull; all other cases return null.
        on("max", "maxOrNull") {
            items.filterIsInstance<Value.Num>().takeIf { it.size == items.size && it.isNotEmpty() }
                ?.maxBy { it.v }
                ?: if (items.isEmpty() && name == "maxOrNull") Value.Null else null
        }
        on("min", "minOrNull") {
            items.filterIsInstance<Value.Num>().takeIf { it.size == items.size && it.isNotEmpty() }
                ?.minBy { it.v }
                ?: if (items.isEmpty() && name == "minOrNull") Value.Null else null
        }
        // Keeps the first occurrence of each value, in order, using Value equality.
        on("distinct") { Value.Arr(items.distinct().toMutableList()) }
        on("take") { int()?.let { Value.Arr(items.take(counted(it)).toMutableList()) } }
        on("drop") { int()?.let { Value.Arr(items.drop(counted(it)).toMutableList()) } }
        // Every form copies into a fresh Arr, so toSet does not remove duplicates.
        on("toList", "toMutableList", "toSet", "asList", "asSequence", "toTypedArray", "stream") {
            Value.Arr(items.toMutableList())
        }
    },

    /** Numeric-receiver forms. */
    natives {
        // setScale(0, DOWN) truncates toward zero: 3.7 gives 3 and -3.7 gives -3. The result is
        // not narrowed to Int range.
        on("toInt", "toLong") { Value.Num(number.v.setScale(0, RoundingMode.DOWN), integral = true) }
        // The value is unchanged; only the integral flag is cleared.
        on("toDouble") { Value.Num(number.v, integral = false) }
        on("coerceAtLeast") { num()?.let { m -> if (number.v < m.v) m else number } }
        on("coerceAtMost") { num()?.let { m -> if (number.v > m.v) m else number } }
        // Needs two Num args. The lower bound is checked first, so with 5, lo 10, hi 2 the result
        // is 10.
        on("coerceIn") { num(0)?.let { lo -> num(1)?.let { hi -> if (number.v < lo.v) lo else if (number.v > hi.v) hi else number } } }
    },

    /** Object-receiver forms: exception messages (`e.getMessage()`) and map-style field access. */
    objects = natives {
        // A missing message field returns null, leaving the call unhandled rather than giving
        // Null.
        on("getMessage", "message") { obj.fields["message"] }
        // Keys are matched by their plain() text; a missing key gives Null.
        on("get") { first?.let { obj.fields[it.plain()] ?: Value.Null } }
        on("containsKey") { first?.let { Value.Bool(it.plain() in obj.fields) } }
        on("size") { Value.num(obj.fields.size) }
    },
) {
    /** The member forms below answer what these tables leave out. */
    override val fallback: Library? get() = JvmMembers
}

/** JVM String / List / number members, called with a Kotlin-style receiver. */
internal object JvmMembers : Library(
    strings = natives {
        // Kotlin `substring(start)` / `substring(start, end)`; arguments are character indices.
        on("substring") {
            // start is required (!! fails without it), end is optional: "hello".substring(1, 3)
            // gives "el".
            val start = int()!!
            val end = int(1)
            // An index out of range is left to CommonLibrary's substring, which raises the
            // StringIndexOutOfBoundsException Kotlin raises.
            if (start < 0 || start > (end ?: s.length) || (end ?: 0) > s.length) null else Value.Str(s.substring(start, end ?: s.length))
        }
        on("toIntOrNull", "toLongOrNull", "toDoubleOrNull", "toBigDecimalOrNull") {
            // The whole-number forms take only whole numbers, so "12.5".toIntOrNull() is null as in
            // Kotlin; a Str receiver that doesn't parse gives Null.
            (if (name.startsWith("toDouble") || name.startsWith("toBig")) s.trim().toBigDecimalOrNull() else s.trim().toLongOrNull()?.toBigDecimal())?.let { Value.num(it) } ?: Value.Null
        }
        /**
         * Each character becomes a one-character Str element.
         */
        on("toCharArray") { Value.Arr(s.map { ch -> Value.Str(ch.toString()) }.toMutableList<Value>()) }
        on("first") {
            if (s.isEmpty()) fail("NoSuchElementException", "Char sequence is empty.")
            else Value.Str(s.first().toString())
        }
        on("last") {
            if (s.isEmpty()) fail("NoSuchElementException", "Char sequence is empty.")
            else Value.Str(s.last().toString())
        }
        on("firstOrNull") { s.firstOrNull()?.let { Value.Str(it.toString()) } ?: Value.Null }
        on("lastOrNull") { s.lastOrNull()?.let { Value.Str(it.toString()) } ?: Value.Null }
        on("removeSuffix") {
            // The suffix is dropped only when it matches: "file.kt".removeSuffix(".kt") gives
            // "file", and "file".removeSuffix(".kt") gives "file".
            val suf = str()!!
            Value.Str(if (s.endsWith(suf)) s.dropLast(suf.length) else s)
        }
        on("removePrefix") {
            val pre = str()!!
            Value.Str(if (s.startsWith(pre)) s.drop(pre.length) else s)
        }
    },

    // A Kotlin List is read-only, so anything that changes it is rejected.
    lists = natives {
        // The call's name goes into the message, as in "List clear is immutable."
        fun reject(c: NativeCall): Nothing = c.fail("UnsupportedOperationException", "List ${c.name} is immutable.")
        on("add", "addAll", "remove", "removeAt", "removeIf", "removeLast", "clear", "set") { reject(this) }
    },

    numbers = natives {
        // The number is truncated to Int and used as a char code: 65 gives "A".
        on("toChar") { Value.Str(number.v.toInt().toChar().toString()) }
        // The receiver is the operand, and the argument the shift count or other operand.
        on("inv") { number.copy(v = number.v.toInt().inv().toBigInteger().toBigDecimal()) }
        // Shifts are 32-bit: 1 shl 4 is 16, and 1 shl 31 comes out negative.
        on("shl") { number.copy(v = (number.v.toInt() shl int()!!).toBigInteger().toBigDecimal()) }
        on("shr") { number.copy(v = (number.v.toInt() shr int()!!).toBigInteger().toBigDecimal()) }
        on("xor") { number.copy(v = (number.v.toInt() xor int()!!).toBigInteger().toBigDecimal()) }
        // Keeps only the top set bit: 10 gives 8.
        on("takeHighestOneBit") { number.copy(v = Integer.highestOneBit(number.v.toInt()).toBigInteger().toBigDecimal()) }
    },

    objects = natives {
        // Whole-number parsing truncates a number toward zero, so -3.9 gives -3, and takes only
        // whole text; values are not range-checked for byte.
        on("byte") { parse(this, whole = true) }
        // int and long share the same whole-number parse.
        on("int", "long") { parse(this, whole = true) }
        on("toDouble") { parse(this, whole = false) }
    },
)

/**
 * A Num is truncated toward zero or returned as is, and a Str is trimmed and parsed. Any other
 * first value, or none, returns null. " -3 " gives -3, "12.5" fails the whole-number path, and
 * "abc" raises NumberFormatException quoting the untrimmed text.
 */
internal fun parse(c: NativeCall, whole: Boolean): Value? {
    return when (val r = c.first) {
        is Value.Num -> if (whole) Value.Num(r.v.setScale(0, RoundingMode.DOWN), integral = true) else r
        is Value.Str ->
            (if (whole) r.s.trim().toLongOrNull()?.toBigDecimal() else r.s.trim().toBigDecimalOrNull())?.let {
                // On the whole path the value came from a Long, so setScale only fixes the scale
                // at zero and marks it integral.
                if (whole) Value.Num(it.setScale(0, RoundingMode.DOWN), integral = true) else Value.num(it)
            } ?: c.fail("NumberFormatException", "For input string: \"${r.s}\"")
        else -> null
    }
}

/** [k] as a take/drop count; a negative one fails as Kotlin's does. */
private fun NativeCall.counted(k: Int): Int =
    if (k < 0) fail("IllegalArgumentException", "Requested element count $k is less than zero.") else k
