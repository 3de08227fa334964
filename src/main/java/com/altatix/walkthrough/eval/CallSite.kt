package com.altatix.walkthrough.eval

import com.altatix.sourceparser.SyntaxNode

/**
 * A call, however it was written: `f(x)`, `x.f()`, `x.f`, or `this.f(x)`. The resolver reads only
 * what it needs, so one shape reaches builtins, library members, and the program's own functions
 * alike.
 */
class CallSite(
    /** The simple name the call falls back to when it isn't qualified. */
    val name: String,
    /** What the call is made on, or null for a bare or `this` call. */
    val receiver: SyntaxNode?,
    val arguments: List<SyntaxNode>,
    /** The written name, which a bare call leaves equal to [name] and a qualified one does not. */
    val qualified: String = name,
    /** A trailing callback: `repeat(3) { ... }` passes it after all the written arguments. */
    val trailing: SyntaxNode? = null,
    /** True for `x?.f`, which calls only when the receiver is there. */
    val safe: Boolean = false,
)
