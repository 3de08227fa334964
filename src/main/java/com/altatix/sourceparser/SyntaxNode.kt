package com.altatix.sourceparser

/**
 * One named node of a [SyntaxTree], copied once from tree-sitter: the same node is always the same
 * object. [children] are the named children, comments included; [field] is this node's field name
 * under its parent. Lines are 1-based, bytes are UTF-8 offsets.
 */
class SyntaxNode internal constructor(
    val kind: String,
    val parent: SyntaxNode?,
    val field: String?,
    val startLine: Int,
    val endLine: Int,
    val startByte: Int,
    val endByte: Int,
) {
    /**
     * Filled only by the parser while copying; [children] exposes this same list read-only.
     */
    internal val kids = ArrayList<SyntaxNode>()
    val children: List<SyntaxNode> get() = kids

    val isComment: Boolean get() = kind in COMMENT_KINDS

    /** The first child under field [name]. */
    fun field(name: String): SyntaxNode? = kids.firstOrNull { it.field == name }

    /** Every child under field [name]. */
    fun fields(name: String): List<SyntaxNode> = kids.filter { it.field == name }

    /** The first child of one of the [kinds]. */
    fun child(vararg kinds: String): SyntaxNode? = kids.firstOrNull { it.kind in kinds }

    /** The first child that is not a comment. */
    fun firstNamed(): SyntaxNode? = kids.firstOrNull { !it.isComment }

    /** This node, then its descendants in pre-order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        // An explicit stack instead of recursion, so a deeply nested tree does not grow the call
        // stack.
        val stack = ArrayDeque<SyntaxNode>()
        stack.add(this@SyntaxNode)
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            // Children are pushed last to first so the first child is popped next, giving
            // left-to-right pre-order.
            for (i in node.kids.indices.reversed()) stack.add(node.kids[i])
        }
    }

    /** The parent, grandparent and so on up to the root. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    override fun toString(): String = "$kind@$startLine"

    private companion object {
        /**
         * The comment kinds of the supported grammars; [firstNamed] and [isComment] skip all of
         * them.
         */
        val COMMENT_KINDS = setOf("comment", "line_comment", "block_comment", "multiline_comment")
    }
}
