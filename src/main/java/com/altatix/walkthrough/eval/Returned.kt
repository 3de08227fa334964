package com.altatix.walkthrough.eval

/** Control-flow signal that crosses frames via an exception; it records no stack trace. */
class Returned(val value: Value, val labelled: Boolean = false) : RuntimeException(null, null, false, false)
