package com.altatix.walkthrough.eval.library

import com.altatix.sourceparser.SyntaxNode
import com.altatix.walkthrough.eval.errorValue
import com.altatix.walkthrough.eval.Interpreter
import com.altatix.walkthrough.eval.Value

/**
 * One native invocation, with its receiver and its already evaluated arguments. A missing
 * argument reads as `null`, and so does one of the wrong type.
 */
class NativeCall(
    val i: Interpreter,
    val receiver: Value?,
    val name: String,
    val args: List<Value>,
    val node: SyntaxNode,
) {
    /**
     * Same as arg(0); a call with no arguments reads null.
     */
    val first: Value? get() = args.getOrNull(0)

    fun arg(n: Int): Value? = args.getOrNull(n)

    fun str(n: Int = 0): String? = (arg(n) as? Value.Str)?.s

    /**
     * Fractions are truncated toward zero, and toInt() wraps values outside the Int range.
     */
    fun int(n: Int = 0): Int? = (arg(n) as? Value.Num)?.v?.toInt()

    fun num(n: Int = 0): Value.Num? = arg(n) as? Value.Num

    fun fn(n: Int = 0): Value.Fn? = arg(n) as? Value.Fn

    /**
     * These accessors throw a ClassCastException if the receiver is of another kind, so use them
     * only in the matching table.
     */
    val s: String get() = (receiver as Value.Str).s

    val items: MutableList<Value> get() = (receiver as Value.Arr).items

    val number: Value.Num get() = receiver as Value.Num

    val obj: Value.Obj get() = receiver as Value.Obj

    /** Reports an error value of [type] with [message] at [node]; never returns. */
    fun fail(type: String, message: String): Nothing {
        i.fail(errorValue(type, message), node)
    }
}
