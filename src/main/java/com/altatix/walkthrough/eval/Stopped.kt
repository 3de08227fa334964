package com.altatix.walkthrough.eval

/** The run stopped before the function finished. */
class Stopped(val why: String, val needs: String?, val line: Int) : RuntimeException(null, null, false, false)
