@file:JvmName("ValueKt")

package com.altatix.walkthrough.eval

/** A compact, human phrase for a [Value] — at most [max] characters. */
fun Value.show(max: Int = 80): String {
    val s =
        when (val value = this) {
            is Value.Null -> "null"
            is Value.Nothing -> "nothing"
            is Value.Bool -> value.b.toString()
            is Value.Num ->
                if (value.integral) {
                    // Integral values were already set to scale 0 by num, so this conversion loses
                    // nothing.
                    value.v.toBigInteger().toString()
                } else {
                    // Non-integral values render without exponent: 7E-2 shows as 0.07.
                    value.v.stripTrailingZeros().toPlainString()
                }
            is Value.Str ->
                "\"" + value.s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
            is Value.Unknown -> "?"
            is Value.Arr ->
                value.items.take(8).joinToString(", ", "[", if (value.items.size > 8) ", …]" else "]") { it.show(24) }
            is Value.Obj -> {
                val t = value.type ?: ""
                t +
                    when {
                        value.fields.isNotEmpty() ->
                            value.fields.entries.take(4).joinToString(", ", "{", if (value.fields.size > 4) ", …}" else "}") { "${it.key}=${it.value.show(20)}" }
                        // An untyped object with no fields would otherwise render as an empty
                        // string.
                        value.type == null -> "{}"
                        else -> ""
                    }
            }
            // A lambda literal, collapsed to a single line.
            is Value.Fn -> value.text.replace(Regex("\\s+"), " ")
        }
    // The cut keeps max-1 characters plus the ellipsis, so the result is exactly max long.
    return if (s.length > max) s.take(max - 1) + "…" else s
}

/** A string value, unquoted; anything else as [show] renders it. */
fun Value.plain(): String = if (this is Value.Str) s else show(10000)

/** [Value.show] in function form, for `show(v, 200)` and `::show`. */
@JvmName("showValue")
fun show(v: Value, max: Int = 80): String = v.show(max)

/** [Value.plain] in function form, for `plain(v)` and `::plain`. */
@JvmName("plainValue")
fun plain(v: Value): String = v.plain()
