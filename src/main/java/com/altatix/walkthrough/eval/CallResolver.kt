package com.altatix.walkthrough.eval

/**
 * Resolves a call the evaluator doesn't recognise itself, such as the user's own function.
 * Returns null when nothing here claims the call.
 */
internal fun interface CallResolver {
    /**
     * Null lets the caller try its own fallbacks; a non-null result ends the search.
     */
    fun call(line: Int, name: String, receiver: Value?, args: List<Value>): CallResult?
}
