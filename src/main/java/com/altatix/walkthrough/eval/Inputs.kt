package com.altatix.walkthrough.eval

import com.altatix.sourceparser.SyntaxParser

/** Parses a typed input ("2","'hi'","[1,2]","{a:1}") into the same Value the interpreter uses. */
object Inputs {
    internal fun read(text: String, language: String, dialect: Dialect): Value? {
        val t = text.trim()
        if (t.isEmpty()) return null
        val (lang, prefix, suffix) = when (dialect) {
            Dialect.JS -> Triple(if (language in setOf("typescript", "tsx")) language else "javascript", "const __input = (", ");")
            Dialect.KOTLIN -> Triple("kotlin", "val __input = ", "\n")
            Dialect.JAVA -> Triple("java", "class __Input { Object __input = ", "; }")
            Dialect.PYTHON -> Triple("python", "__input = ", "\n")
            Dialect.GO -> Triple("go", "package p\nvar __input = ", "\n")
            Dialect.RUST -> Triple("rust", "fn __input() { let __input = ", "; }")
        }
        val tree = runCatching { SyntaxParser.parse(lang, "$prefix$t$suffix") }.getOrNull() ?: return Values.parse(t)
        if (tree.hasError) return Value.Str(t)
        // Node offsets are in bytes, so UTF-8 byte lengths are used, not character counts; a
        // non-ASCII input like "'é'" would otherwise miss its node.
        val start = prefix.toByteArray().size
        val end = start + t.toByteArray().size
        // Only a node spanning exactly the typed text counts, so a partial parse falls back to the
        // literal reading, and so does Kotlin's `null`, a keyword with no node.
        val node = tree.root.walk().firstOrNull { it.startByte == start && it.endByte == end } ?: return Values.parse(t)
        // Empty bindings and a null-returning call hook mean the input cannot call functions.
        val v = runCatching { Interpreter(tree, dialect, mutableMapOf(), emptyMap(), { _, _, _, _ -> null }).eval(node) }.getOrNull()
        // Unresolvable results and functions are kept as the literal text.
        return if (v == null || v is Value.Unknown || v is Value.Fn) Value.Str(t) else v
    }
}
