/*
 * Turns literal source text into Value instances: parse tries booleans, null words, numbers,
 * quoted strings and bracketed lists in that order, and otherwise keeps the bare text as a string.
 * A list body is cut by split into top-level elements, and each is parsed recursively.
 */
package com.altatix.walkthrough.eval

import java.math.BigDecimal

/** Literal parsing. */
object Values {
    /** Parse a literal's text into a [Value]. Plain words (`ACTIVE`) stand for themselves. */
    fun parse(text: String): Value? {
        val t = text.trim()
        if (t.isEmpty()) return null
        return when {
            // Matching here ignores case, so "TRUE" is a boolean, but the null words below are
            // case-sensitive, so "NULL" becomes Str("NULL").
            t.equals("true", true) -> Value.TRUE
            t.equals("false", true) -> Value.FALSE
            t in setOf("null", "None", "nil", "undefined") -> Value.Null
            // Underscores go before BigDecimal sees the text; Value.num then makes "1e3" the
            // integral 1000 and "2.50" the non-integral 2.5.
            NUMBER.matches(t) -> Value.num(BigDecimal(t.replace("_", "")))
            t.length >= 2 && ((t.first() == '"' && t.last() == '"') || (t.first() == '\'' && t.last() == '\'')) ->
                Value.Str(unescape(t.substring(1, t.length - 1)))
            t.startsWith("[") && t.endsWith("]") ->
                Value.Arr(split(t.substring(1, t.length - 1)).mapNotNull { parse(it) }.toMutableList())
            else -> Value.Str(t)
        }
    }

    private val NUMBER = Regex("-?\\d[\\d_]*(\\.\\d+)?([eE][+-]?\\d+)?")

    private fun unescape(s: String): String = s.replace("\\n", "\n").replace("\\t", "\t").replace("\\\"", "\"").replace("\\'", "'").replace("\\\\", "\\")

    /** Split on top-level commas, respecting nesting and quotes — `a, [1, 2], "x, y"` -> three parts. */
    fun split(text: String): List<String> {
        val parts = mutableListOf<String>()
        val cur = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (c in text) {
            when {
                // Inside quotes, commas and brackets are copied verbatim until the same quote
                // character appears again.
                quote != null -> {
                    cur.append(c)
                    if (c == quote) quote = null
                }
                c == '"' || c == '\'' -> {
                    quote = c
                    cur.append(c)
                }
                c in "([{" -> {
                    depth++
                    cur.append(c)
                }
                c in ")]}" -> {
                    depth--
                    cur.append(c)
                }
                c == ',' && depth == 0 -> {
                    parts += cur.toString(); cur.clear()
                }
                else -> cur.append(c)
            }
        }
        // A trailing empty segment is dropped, so "1, 2," yields two parts and an empty body
        // yields none.
        if (cur.isNotBlank()) parts += cur.toString()
        return parts.map { it.trim() }.filter { it.isNotEmpty() }
    }
}
