/*
 * Defines the Rust flavour of the native library by filling the base lookup tables in constructor
 * order: free functions, strings, lists, numbers, an empty table for booleans, Option/Result
 * objects, and `None`, which is the plain null value. A call is routed to one table by its
 * receiver's kind. A native that returns null, or a name that isn't listed, passes the call on to
 * the inherited fallback. `Some`, `Ok` and `Err` are objects of that type holding their payload
 * under field `0`.
 */
package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.show

/** An object of [type] carrying [value] as its field `0`, as in `Some(v)` or `Ok(v)`. */
private fun wrap(type: String, value: Value): Value.Obj = Value.Obj(type, linkedMapOf("0" to value))

/** The payload of a `Some` or `Ok`, or null when there isn't one. */
private fun NativeCall.inner(): Value? = obj.takeIf { it.type == "Some" || it.type == "Ok" }?.fields?.get("0")

/**
 * The Rust standard-library surface: `Option`/`Result` combinators, string
 * and sequence methods, numeric helpers, and the `cmp`/`String`/`Vec`/`HashMap`
 * path functions.
 */
object RustLibrary : Library(
    natives {
        // With no argument the wrapper holds `Value.Nothing`, so `Some()` still builds an object.
        on("Some", "Ok", "Err") { wrap(name, first ?: Value.Nothing) }
        // With no argument this returns null, so the fallback decides; a non-string argument is
        // turned into its shown text.
        on("String::from", "String::from_str") {
            (first ?: return@on null).let { v -> Value.Str((v as? Value.Str)?.s ?: show(v)) }
        }
        on("String::new") { Value.Str("") }
        on("Vec::new", "Vec::with_capacity", "VecDeque::new") { Value.Arr(mutableListOf()) }
        on("HashMap::new", "BTreeMap::new", "HashMap::with_capacity") { Value.Obj(null) }
        on("cmp::max", "cmp::min", "max", "min") {
            val a = num(0) ?: return@on null
            val b = num(1) ?: return@on null
            // Compares the choice with the ordering; for max(3, 5), true differs from false, so b
            // = 5 is picked, and for equal values max keeps a while min picks b.
            if (name.endsWith("max") == (a.v >= b.v)) a else b
        }
    },
    // ── strings ──
    natives {
        // Rust reports a string's length in UTF-8 bytes
        on("len") { Value.num(s.toByteArray().size) }
        on("is_empty") { Value.Bool(s.isEmpty()) }
        on("to_string", "to_owned", "clone", "as_str", "into") { receiver }
        on("to_uppercase", "to_ascii_uppercase") { Value.Str(s.uppercase()) }
        on("to_lowercase", "to_ascii_lowercase") { Value.Str(s.lowercase()) }
        on("starts_with") { str()?.let { prefix -> Value.Bool(s.startsWith(prefix)) } }
        on("ends_with") { str()?.let { suffix -> Value.Bool(s.endsWith(suffix)) } }
        // Each UTF-16 unit becomes its own one-character string.
        on("chars") { Value.Arr(s.map { c -> Value.Str(c.toString()) as Value }.toMutableList()) }
    },
    // ── sequences ──
    natives {
        on("len") { Value.num(items.size) }
        on("is_empty") { Value.Bool(items.isEmpty()) }
        // These hand back the receiver itself, so later `push` or `pop` on the result changes the
        // same list.
        on("iter", "into_iter", "iter_mut", "collect", "clone", "to_vec", "cloned", "copied", "as_slice", "to_owned") { receiver }
        on("push") { first?.let { v -> items.add(v) }; Value.Nothing }
        on("pop") { items.removeLastOrNull()?.let { v -> wrap("Some", v) } ?: Value.Null }
        on("first") { items.firstOrNull()?.let { v -> wrap("Some", v) } ?: Value.Null }
        on("last") { items.lastOrNull()?.let { v -> wrap("Some", v) } ?: Value.Null }
        // A non-number index gives null and defers to the fallback; an index past the end yields
        // `None`, such as get(5) on three items.
        on("get") { int()?.let { k -> items.getOrNull(k)?.let { v -> wrap("Some", v) } ?: Value.Null } }
    },
    // ── numbers ──
    natives {
        on("to_string") { Value.Str(show(number)) }
        on("abs") { Value.Num(number.v.abs(), number.integral) }
        // The exponent is clamped to 0..64, so -2 acts as 0 and 100 as 64.
        on("pow") { int()?.let { k -> Value.Num(number.v.pow(k.coerceIn(0, 64)), number.integral) } }
        // For 4.min(7), true equals true, so 4 is returned; for 4.max(7) the sides differ and 7 is
        // returned.
        on("min", "max") { num()?.let { o -> if ((name == "min") == (number.v <= o.v)) number else o } }
        on("signum") { Value.num(number.v.signum()) }
    },
    emptyMap(),
    // ── the Option/Result combinators, dispatching on the variant ──
    natives {
        // `inner()` is null only for `Err`, which panics with the `expect` text, or "expect
        // failed" when none is given.
        option("unwrap", "expect") { inner() ?: fail("panic", if (name == "expect") str() ?: "expect failed" else "called `unwrap()` on ${show(obj)}") }
        option("unwrap_or") { inner() ?: first }
        // On `Err` the closure receives the error payload.
        option("unwrap_or_else") { inner() ?: fn()?.let { f -> i.invoke(f, listOfNotNull(obj.fields["0"])) } }
        option("is_some", "is_ok") { Value.Bool(inner() != null) }
        option("is_none", "is_err") { Value.Bool(inner() == null) }
        option("ok") { if (obj.type == "Ok") wrap("Some", obj.fields["0"]!!) else Value.Null }
        // The result keeps the receiver's variant; `Err` passes through untouched, and a missing
        // closure defers to the fallback.
        option("map") {
            inner()?.let { v -> fn()?.let { f -> wrap(obj.type!!, i.invoke(f, listOf(v))) } }
                ?: if (obj.type == "Err") obj else null
        }
        // Unlike `map`, the closure's result is returned as is.
        option("and_then") {
            inner()?.let { v -> fn()?.let { f -> i.invoke(f, listOf(v)) } }
                ?: if (obj.type == "Err") obj else null
        }
        option("map_err") {
            if (obj.type == "Err") fn()?.let { f -> wrap("Err", i.invoke(f, listOf(obj.fields["0"]!!))) }
            else if (obj.type == "Ok") obj else null
        }
        // On `Err` this yields null and the fallback handles it.
        option("ok_or") { inner()?.let { v -> wrap("Ok", v) } }
    },
    // ── the fallback for `None` ──
    natives {
        // Receives calls whose receiver is the null value that stands for `None`.
        on("unwrap", "expect") { fail("panic", if (name == "expect") str() ?: "expect failed" else "called `Option::unwrap()` on a `None` value") }
        on("unwrap_or") { first }
        on("unwrap_or_else") { fn()?.let { f -> i.invoke(f, emptyList()) } }
        on("is_some") { Value.FALSE }
        on("is_none") { Value.TRUE }
        on("map", "and_then") { Value.Null }
        on("ok_or") { wrap("Err", first ?: Value.Nothing) }
    },
)

/**
 * The Option/Result methods: [body] runs only when the receiver is a `Some`,
 * `Ok` or `Err` object; otherwise the call yields null.
 */
private fun Natives.option(vararg names: String, body: NativeCall.() -> Value?) =
    on(*names) { if (obj.type in setOf("Some", "Ok", "Err")) body() else null }
