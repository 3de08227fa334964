package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value

/** An object of [type] carrying [value] as its field `0`, as in `Some(v)` or `Ok(v)`. */
private fun wrap(type: String, value: Value): Value.Obj = Value.Obj(type, linkedMapOf("0" to value))

/** The payload of a `Some` or `Ok`, or null when there isn't one. */
private fun inner(c: NativeCall): Value? = c.obj.takeIf { it.type == "Some" || it.type == "Ok" }?.fields?.get("0")
