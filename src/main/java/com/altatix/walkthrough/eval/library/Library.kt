package com.altatix.walkthrough.eval.library

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Value

/**
 * A set of [Native]s, one table per kind of receiver. A name that is not found, or whose native
 * returns null, is looked up again in [fallback].
 */
open class Library(
    private val functions: Map<String, Native> = emptyMap(),
    private val strings: Map<String, Native> = emptyMap(),
    private val lists: Map<String, Native> = emptyMap(),
    private val numbers: Map<String, Native> = emptyMap(),
    private val booleans: Map<String, Native> = emptyMap(),
    private val objects: Map<String, Native> = emptyMap(),
    private val nulls: Map<String, Native> = emptyMap(),
) {
    /**
     * Any subclass that keeps this default chains to CommonLibrary, and CommonLibrary must
     * override it to end the chain.
     */
    protected open val fallback: Library? get() = CommonLibrary

    /** Look for a native for this call; null means nothing recognised it. */
    fun call(i: Interpreter, receiver: Value?, name: String, args: List<Value>, node: SyntaxNode): Value? {
        val c = NativeCall(i, receiver, name, args, node)
        // On a list, the first function argument goes to the callbacks together with the
        // remaining arguments; a null result there falls through to the normal lookup.
        if (receiver is Value.Arr) {
            // Only the first function argument is taken; any later functions stay in rest.
            val fn = args.firstOrNull { it is Value.Fn } as? Value.Fn
            if (fn != null) {
                // Identity comparison removes just that one function, even if an equal value
                // appears elsewhere.
                val rest = args.filter { it !== fn }
                Callbacks.over(c, receiver.items, fn, rest)?.let { return it }
            }
        }
        return find(c)
    }

    private fun find(c: NativeCall): Value? {
        val table = when (c.receiver) {
            null -> functions
            is Value.Str -> strings
            is Value.Arr -> lists
            is Value.Num -> numbers
            is Value.Bool -> booleans
            is Value.Obj -> objects
            // Value.Null is an object, so it is matched by equality and not with is.
            Value.Null -> nulls
            else -> emptyMap()
        }
        // A native returning null means "not mine", so lookup falls through rather than giving
        // null back.
        table[c.name]?.let { native ->
            native.call(c)?.let { return it }
        }
        return fallback?.find(c)
    }
}

fun natives(build: Natives.() -> Unit): Map<String, Native> = Natives().apply(build).table
