package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import com.altatix.walkthrough.eval.show

/** Formatting DSLs for the printf template families the interpreter implements. */
object Formats {
    /**
     * Java / Go `String.format` / `fmt.Sprintf` subset: `%s %d %v %f{prec} %x %w %q %t %%`.
     * Modifiers like `%01.2f` are tolerated by stripping the flag/width (the precision digit is
     * used only for `%f`).
     */
    fun printf(template: String, args: List<Value>): String {
        var next = 0
        return PERCENT.replace(template) { m ->
            val verb = m.groupValues[4]
            if (verb == "%") return@replace "%"
            // Each verb except `%%` consumes one argument in order; when arguments run out, the
            // directive is left in the output as written.
            val v = args.getOrNull(next++) ?: return@replace m.value
            when (verb) {
                "f" -> {
                    val n = (v as? Value.Num)?.v ?: return@replace plain(v)
                    // Only `%f` reads the precision group; without one it rounds to six places, so
                    // 2.5 with `%.0f` gives "3" under HALF_UP.
                    val prec = m.groupValues[3].toIntOrNull() ?: 6
                    n.setScale(prec, java.math.RoundingMode.HALF_UP).toPlainString()
                }
                // %x renders an integer in hex.
                "x" -> {
                    val n = (v as? Value.Num)?.v ?: return@replace plain(v)
                    n.toBigInteger().toString(16)
                }
                "q" -> "\"" + plain(v) + "\""
                "s", "w", "v" -> (v as? Value.Obj)?.fields?.get("message")?.let(::plain) ?: plain(v)
                else -> plain(v)
            }
        }
    }

    /**
     * Rust `format!` / `println!` / `write!`: positional `{}` / `{:.N}` plus identifier-named
     * captures `{ident}`, resolved through [named] and falling back to the next positional argument.
     */
    fun rust(template: String, args: List<Value>, named: (String) -> Value?): String {
        var next = 0
        // `{{` and `}}` are swapped for placeholder chars so they survive the brace replacement.
        val escaped = template.replace("{{", "\u0000").replace("}}", "\u0001")
        return BRACES.replace(escaped) { m ->
            val name = m.groupValues[1].takeIf { it.isNotEmpty() }
            val value = when {
                // A name that does not resolve still consumes the next positional argument, so
                // later bare `{}` shift by one.
                name != null -> named(name) ?: args.getOrNull(next++) ?: return@replace m.value
                else -> args.getOrNull(next++) ?: return@replace m.value
            }
            val spec = m.groupValues[2]
            when {
                spec.startsWith(".") && value is Value.Num ->
                    value.v.setScale(spec.drop(1).toIntOrNull() ?: 0, java.math.RoundingMode.HALF_UP).toPlainString()
                // `{:?}` renders through `show` with a limit of 200, while other specs fall back
                // to `plain`.
                spec == "?" -> show(value, 200)
                else -> plain(value)
            }
        }.replace("\u0000", "{").replace("\u0001", "}")
    }

    fun json(v: Value): String = when (v) {
        is Value.Str -> "\"" + v.s.replace("\\", "\\\\").replace("\"", "\\\"").replace(CONTROL) { m ->
            when (val c = m.value[0]) {
                '\n' -> "\\n"; '\t' -> "\\t"; '\r' -> "\\r"; '\b' -> "\\b"; '\u000C' -> "\\f"
                else -> "\\u%04x".format(c.code)
            }
        } + "\""
        is Value.Arr -> v.items.joinToString(",", "[", "]") { json(it) }
        is Value.Obj -> v.fields.entries.joinToString(",", "{", "}") { "${json(Value.Str(it.key))}:${json(it.value)}" }
        Value.Null, Value.Nothing -> "null"
        else -> plain(v)
    }

    private val CONTROL = Regex("[\\u0000-\\u001f]")
    private val PERCENT = Regex("%([-+ 0#]*)(\\d*)(?:\\.(\\d+))?([sdvqfwtxXceg%])")
    private val BRACES = Regex("\\{([A-Za-z_]\\w*)?(?::([^}]*))?}")
}
