package com.altatix.walkthrough.eval.syntax

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.CallSite
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.NamedArgument
import com.altatix.walkthrough.eval.Value

/**
 * Language-specific behaviour, declared as rules per node kind through the
 * tables ([statement], [expression]) and the overridable hooks.
 */
internal abstract class Syntax {

    private val statements = HashMap<String, (Interpreter, SyntaxNode) -> Unit>()
    private val expressions = HashMap<String, (Interpreter, SyntaxNode) -> Value>()

    /** Registers [rule] for every statement node of the given [kinds]. */
    protected fun statement(vararg kinds: String, rule: Interpreter.(SyntaxNode) -> Unit) {
        // A later registration for the same kind replaces the earlier rule, and so does a language
        // table over the fallback.
        kinds.forEach { statements[it] = rule }
    }

    /** Registers [rule] for every expression node of the given [kinds]. */
    protected fun expression(vararg kinds: String, rule: Interpreter.(SyntaxNode) -> Value) {
        kinds.forEach { expressions[it] = rule }
    }

    /** Looks up a statement rule, falling back to [fallback]. */
    fun statementRule(kind: String): ((Interpreter, SyntaxNode) -> Unit)? =
        statements[kind] ?: fallback?.statementRule(kind)

    /** Looks up an expression rule, falling back to [fallback]. */
    fun expressionRule(kind: String): ((Interpreter, SyntaxNode) -> Value)? =
        expressions[kind] ?: fallback?.expressionRule(kind)

    /** The rules consulted when a kind is not declared here. */
    protected open val fallback: Syntax? get() = CommonSyntax

    /** Literals spelled as identifiers (`None`, `True`, ...), or null. */
    open fun constant(name: String): Value? = null

    /**
     * Field-access prefixes that are actually static-module access
     * (`math.pi`, ...).
     */
    open val staticOwners: Set<String> = emptySet()

    /** Whether a bare identifier `Foo` naming a class of the file (or an error type) constructs a `Foo` instance. */
    open val constructsByName: Boolean = false

    /** The zero value of the type [typ] where the language has one (Go), else null. */
    open fun zero(typ: String?): Value = Value.Null

    /** The expression [body] reduces to, or null when it is a container. */
    open fun expressionBody(i: Interpreter, body: SyntaxNode): SyntaxNode? =
        body.takeUnless { it.kind in Interpreter.CONTAINERS }

    /**
     * Leading computation plus the expression whose value the body returns,
     * or null when the body has no such shape.
     */
    open fun tail(i: Interpreter, body: SyntaxNode): Pair<List<SyntaxNode>, SyntaxNode>? = null

    /** Target and arguments of a call node, in this language's grammar. */
    open fun callSite(i: Interpreter, node: SyntaxNode): CallSite? {
        // Grammars without a "function" field fall back to the first child as the callee; a node
        // with no children gives no call site.
        val target = node.field("function") ?: node.children.firstOrNull() ?: return null
        // The base grammar never reports a receiver, so every call is resolved by name.
        return CallSite(i.text(target).trim(), null, arguments(node.field("arguments")))
    }

    /** Recognises a keyword argument (Python), or null. */
    open fun namedArgument(i: Interpreter, node: SyntaxNode): NamedArgument? = null

    /** Builds a lambda value from its node — fn / do..end / arrow shapes differ. */
    open fun lambda(i: Interpreter, node: SyntaxNode): Value.Fn = i.function(node)

    /** Language-specific operators (`*`/`+` string semantics, `//`, ...). */
    open fun operator(i: Interpreter, op: String, l: Value, r: Value, node: SyntaxNode): Value? = null

    /** Language-specific unary operators, or null. */
    open fun prefix(i: Interpreter, op: String, v: Value): Value? = null

    /**
     * Comments inside an argument list are dropped so that positions match the real arguments; a
     * missing list yields no arguments.
     */
    protected fun arguments(list: SyntaxNode?): List<SyntaxNode> =
        list?.children.orEmpty().filterNot { it.isComment }
}
