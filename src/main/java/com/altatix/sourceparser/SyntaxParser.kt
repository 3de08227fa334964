package com.altatix.sourceparser

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar of a [Language] id into a [SyntaxTree]. */
object SyntaxParser {
    /**
     * One grammar object per language id, made on first use and shared across calls.
     */
    private val grammars = ConcurrentHashMap<String, TSLanguage>()

    /** Parses [text]; throws [IllegalArgumentException] for an unknown language id. */
    fun parse(languageId: String, text: String): SyntaxTree {
        val grammar = grammars.getOrPut(languageId) { grammar(languageId) }
        // A new parser for each call; only the grammars are shared.
        val parser = TSParser()
        parser.setLanguage(grammar)
        val root = parser.parseString(null, text).rootNode
        return SyntaxTree(text.toByteArray(Charsets.UTF_8), copy(root), root.hasError())
    }

    // The grammar jar has no TSX parser, so tsx is read with the TypeScript grammar.
    private fun grammar(id: String): TSLanguage = when (id) {
        "kotlin" -> TreeSitterKotlin()
        "java" -> TreeSitterJava()
        "javascript" -> TreeSitterJavascript()
        "typescript", "tsx" -> TreeSitterTypescript()
        "python" -> TreeSitterPython()
        "go" -> TreeSitterGo()
        "rust" -> TreeSitterRust()
        else -> throw IllegalArgumentException("No grammar for language '$id'")
    }

    private fun copy(root: TSNode): SyntaxNode {
        val top = node(root, null, null)
        copyChildren(TSTreeCursor(root), top)
        return top
    }

    // Walks every child under the cursor, keeping the named ones with their field names.
    private fun copyChildren(cursor: TSTreeCursor, parent: SyntaxNode) {
        if (!cursor.gotoFirstChild()) return
        do {
            val ts = cursor.currentNode()
            if (ts.isNamed) {
                val child = node(ts, parent, cursor.currentFieldName())
                parent.kids.add(child)
                // The recursion moves the same cursor and returns it to this child before the next
                // sibling step.
                copyChildren(cursor, child)
            }
        } while (cursor.gotoNextSibling())
        // Puts the cursor back on the parent so the caller's sibling walk goes on from there.
        cursor.gotoParent()
    }

    // A node ending at column 0 ends on the line before (its text stops at a line break).
    private fun node(ts: TSNode, parent: SyntaxNode?, field: String?): SyntaxNode {
        val start = ts.startPoint
        val end = ts.endPoint
        val endLine = if (end.column == 0 && end.row > start.row) end.row else end.row + 1
        return SyntaxNode(ts.type, parent, field, start.row + 1, endLine, ts.startByte, ts.endByte)
    }
}
