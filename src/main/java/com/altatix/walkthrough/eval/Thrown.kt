package com.altatix.walkthrough.eval

/** A value thrown by the interpreted code, with the line it was thrown at. */
class Thrown(val value: Value, val line: Int) : RuntimeException(null, null, false, false)
