package com.altatix.walkthrough.eval

/** Control-flow signal that crosses frames via an exception; it records no stack trace. */
class Returned(val value: Value) : RuntimeException(null, null, false, false)
