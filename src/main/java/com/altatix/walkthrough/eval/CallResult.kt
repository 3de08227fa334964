package com.altatix.walkthrough.eval

/**
 * The outcome of resolving a call. [value] flows back into the expression; [entered], when the
 * call was a function of the program, hands that body across to the caller.
 */
internal data class CallResult(
    val value: Value,
    val entered: Entered?,
    /** The value the call threw, or null when it returned normally. */
    val thrown: Value? = null,
)
