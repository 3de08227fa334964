package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value

/** JVM String / List / number members, called with a Kotlin-style receiver. */
object JvmLibrary : Library(
    strings = natives {
        // Kotlin `substring(start)` / `substring(start, end)`; arguments are character indices.
        on("substring") { c ->
            val s = c.s
            // A missing or non-number start index fails here with a Kotlin null-pointer error, not
            // an error value.
            val start = c.int()!!
            val end = c.int(1)
            // With one index, drop() clamps a too-large start to an empty string, where
            // substring() would throw.
            Value.Str(if (end == null) s.drop(start) else s.substring(start, end))
        }
        on("toIntOrNull", "toLongOrNull", "toDoubleOrNull", "toBigDecimalOrNull") {
            // Every numeric conversion parses the same way, so "12.5".toIntOrNull() yields 12.5
            // instead of null; a Str receiver that doesn't parse gives Null.
            Value.num(it.s.trim().toBigDecimalOrNull()) ?: Value.Null
        }
        /**
         * Characters come back as one-letter strings, because there is no separate char value.
         */
        on("toCharArray") { c -> Value.Arr(c.s.map { ch -> Value.Str(ch.toString()) }) }
        on("first") { c ->
            if (c.s.isEmpty()) c.fail("NoSuchElementException", "Char sequence is empty.")
            else Value.Str(c.s.first().toString())
        }
        on("last") { c ->
            if (c.s.isEmpty()) c.fail("NoSuchElementException", "Char sequence is empty.")
            else Value.Str(c.s.last().toString())
        }
        /**
         * Empty receivers give Null here, where first and last report an error.
         */
        on("firstOrNull") { c -> c.s.firstOrNull()?.let { Value.Str(it.toString()) } ?: Value.Null }
        on("lastOrNull") { c -> c.s.lastOrNull()?.let { Value.Str(it.toString()) } ?: Value.Null }
        on("removeSuffix") { c ->
            val suf = c.str()!!
            // Only one matching suffix is removed, so "aa".removeSuffix("a") gives "a".
            Value.Str(if (c.s.endsWith(suf)) c.s.dropLast(suf.length) else c.s)
        }
        on("removePrefix") { c ->
            val pre = c.str()!!
            Value.Str(if (c.s.startsWith(pre)) c.s.drop(pre.length) else c.s)
        }
    },

    // A Kotlin List is read-only, so anything that changes it is rejected.
    lists = natives {
        fun reject(c: NativeCall): Nothing = c.fail("UnsupportedOperationException", "List ${c.name} is immutable.")
        // Every mutator rejects the call, so a list receiver never reaches the fallback lookup for
        // these names.
        on("add", "addAll", "remove", "removeAt", "removeIf", "removeLast", "clear", "set") { reject(it) }
    },

    numbers = natives {
        on("toChar") { c -> Value.Str(c.int()!!.toChar().toString()) }
        // The receiver is read as the first argument, so inv works on argument 0 and not on
        // c.number.
        on("inv") { c -> c.number.copy(v = c.int()!!.inv().toBigInteger().toBigDecimal()) }
        // Shifts use 32-bit Int arithmetic, so 1 shl 31 gives -2147483648.
        on("shl") { c -> c.number.copy(v = (c.int()!! shl c.int(1)!!).toBigInteger().toBigDecimal()) }
        on("shr") { c -> c.number.copy(v = (c.int()!! shr c.int(1)!!).toBigInteger().toBigDecimal()) }
        on("xor") { c -> c.number.copy(v = (c.int()!! xor c.int(1)!!).toBigInteger().toBigDecimal()) }
        on("takeHighestOneBit") { c -> c.number.copy(v = Integer.highestOneBit(c.int()!!).toBigInteger().toBigDecimal()) }
    },

    objects = natives {
        // Whole-number parsing truncates toward zero, so "-3.9" gives -3; values are not
        // range-checked for byte.
        on("byte") { parse(it, whole = true) }
        on("int", "long") { parse(it, whole = true) }
        on("toDouble") { parse(it, whole = false) }
    },
)

/**
 * Returns null for receivers that are neither Num nor Str, so lookup continues in the fallback.
 */
private fun parse(c: NativeCall, whole: Boolean): Value? {
    return when (val r = c.first) {
        is Value.Num -> if (whole) Value.Num(r.v.setScale(0, java.math.RoundingMode.DOWN), isInt = true) else r
        is Value.Str ->
            r.s.trim().toBigDecimalOrNull()?.let {
                val v = if (whole) Value.Num(it.setScale(0, java.math.RoundingMode.DOWN), isInt = true) else Value.num(it)
                v
            } ?: c.fail("NumberFormatException", "For input string: \"${r.s}\"")
        else -> null
    }
}
