package com.altatix.walkthrough.eval

/** Moves to the next pass of the enclosing loop, abandoning the rest of this one. */
internal object Continued : RuntimeException(null, null, false, false) {
    /**
     * Returning the singleton keeps a deserialised signal identical to the one loops look for.
     */
    private fun readResolve(): Any = Continued
}
