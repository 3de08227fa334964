package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value

/** Build a native table by recording each operation under every one of its names. */
class Natives {
    val table = HashMap<String, Native>()

    fun on(vararg names: String, body: NativeCall.() -> Value?) {
        val native = Native { body(it) }
        // A later on() with the same name replaces the earlier entry.
        names.forEach { table[it] = native }
    }
}
