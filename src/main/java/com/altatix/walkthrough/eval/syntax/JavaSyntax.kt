/*
 * Maps Java syntax-tree nodes onto the shared interpreter: local declarations, classic and
 * enhanced `for` loops, and method invocations. Handlers are registered in init and pass node
 * fields to inherited helpers such as declare, loopFor and loopOver.
 */
package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter

/**
 * Java. `for` loops normalize onto the engine's C-style loop.
 */
internal object JavaSyntax : Syntax() {
    override val staticOwners =
        setOf(
            "Math",
            "Integer",
            "Long",
            "Double",
            "String",
            "Objects",
            "Arrays",
            "List",
            "Set",
            "Map",
            "Collections",
            "Boolean",
            "Character",
            "System",
        )

    init {
        // Each declarator in `int a = 1, b;` is declared on its own, and a declarator with no name
        // is unsupported.
        statement("local_variable_declaration") { n ->
            n.children.filter { it.kind == "variable_declarator" }.forEach { d ->
                val name = d.field("name")?.let(::text) ?: unsupported(n)
                declare(n, name, d.field("value"))
            }
        }
        // The init clauses run once, in source order, before loopFor takes over.
        statement("for_statement") { n ->
            n.fields("init").forEach(::exec)
            loopFor(n, n.field("condition"), n.fields("update"), n.field("body"))
        }
        statement("enhanced_for_statement") { n ->
            val name = n.field("name")?.let(::text) ?: unsupported(n)
            val over = n.field("value") ?: unsupported(n)
            loopOver(n, name, over, n.field("body")) { v -> set(name, v) }
        }
    }

    override fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        // Nodes that are not method invocations fall back to the base class, and an invocation
        // without a name yields null.
        if (node.kind != "method_invocation") return super.callSite(i, node)
        val name = node.field("name") ?: return null
        return CallSite(i.text(name), node.field("object"), arguments(node.field("arguments")))
    }
}
