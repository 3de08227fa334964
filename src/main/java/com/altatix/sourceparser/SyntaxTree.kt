package com.altatix.sourceparser

/** A parsed source: its UTF-8 [bytes] and the [root] node; [hasError] when the parse found errors. */
class SyntaxTree internal constructor(val bytes: ByteArray, val root: SyntaxNode, val hasError: Boolean) {

    /** The source text of [node]. */
    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    /** The first line of [node]'s text, trimmed, cut to [max] characters with "…" when longer. */
    fun firstLine(node: SyntaxNode, max: Int): String {
        // An empty text still yields one empty line, so first() does not throw.
        val line = text(node).lineSequence().first().trim()
        // With max 40, at most 39 characters plus "…".
        return if (line.length <= max) line else line.take(max - 1).trimEnd() + "…"
    }
}
