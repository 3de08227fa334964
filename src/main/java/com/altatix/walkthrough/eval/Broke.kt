package com.altatix.walkthrough.eval

/** Breaks out of the enclosing loop. A control signal, not a fault. */
internal object Broke : RuntimeException(null, null, false, false) {
    /**
     * Deserialising would otherwise build a second instance, and signal checks that compare
     * against the singleton would miss it.
     */
    private fun readResolve(): Any = Broke
}
