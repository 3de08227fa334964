package com.altatix.walkthrough.eval

/** An error object of [type] carrying a `message` field a `catch` can read. */
internal fun errorValue(type: String, message: String) =
    Value.Obj(type, linkedMapOf("message" to Value.Str(message)))
