package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value

/** One native implementation, registered under one or more names. */
fun interface Native {
    /**
     * Returning null passes the call on to the next library instead of failing it.
     */
    fun call(c: NativeCall): Value?
}
