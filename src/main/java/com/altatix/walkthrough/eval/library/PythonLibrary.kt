package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

/** The Python library: builtins, string, list and dict methods, and `math`. */
object PythonLibrary : Library(
  natives {
    /**
     * This yields no value and produces no output.
     */
    on("print") { Value.Nothing }
    on("len") {
      when (val v = first) {
        is Value.Str -> Value.num(v.s.length); is Value.Arr -> Value.num(v.items.size); is Value.Obj -> Value.num(v.fields.size); else -> null
      }
    }
    // `None` (`Null` here) reads as "None", a bool as "True" / "False"; any other value renders plainly.
    on("str") { first?.let { Value.Str(if (it == Value.Null) "None" else if (it is Value.Bool) (if (it.b) "True" else "False") else plain(it)) } }
    /**
     * `int` truncates a number toward zero, so `int(-2.7)` gives -2, and reads only whole text, so
     * `int("2.7")` raises a ValueError. `float` keeps the digits but marks the number non-integral.
     */
    on("int", "float") {
      when (val v = first) {
        is Value.Num -> if (name == "int") Value.Num(v.v.setScale(0, RoundingMode.DOWN), true) else Value.Num(v.v, false)
        is Value.Str -> v.s.trim().let { t -> if (name == "int") t.toLongOrNull()?.toBigDecimal() else t.toBigDecimalOrNull() }?.let { d -> if (name == "int") Value.Num(d.setScale(0, RoundingMode.DOWN), true) else Value.num(d) }
          ?: fail("ValueError", "invalid literal for $name(): '${v.s}'")
        else -> null
      }
    }
    // `bool(x)` is the truthiness of `x`; `null` when unknown.
    on("bool") { first?.let { i.truthy(it)?.let { b -> Value.Bool(b) } } }
    on("list", "tuple") {
      when (val v = first) {
        // With no argument, a fresh empty list is returned.
        null -> Value.Arr(mutableListOf())
        is Value.Arr -> Value.Arr(v.items.toMutableList())
        is Value.Str -> Value.Arr(v.s.map { Value.Str(it.toString()) }.toMutableList())
        is Value.Obj -> Value.Arr(v.fields.keys.map { Value.Str(it) }.toMutableList())
        else -> null
      }
    }
    /**
     * Arguments are ignored, so the result is always an empty object.
     */
    on("dict") { Value.Obj(null) }
    on("abs") { num()?.let { Value.Num(it.v.abs(), it.integral) } }
    on("min", "max") {
      val o = first as? Value.Arr
      val xs = (if (args.size == 1 && o != null) o.items else args).filterIsInstance<Value.Num>()
      // Null unless every candidate is a number. A single list argument is scanned element-wise,
      // otherwise the arguments themselves, so `max([1, "a"])` and `min()` both give null.
      if (xs.isEmpty() || xs.size != (if (args.size == 1 && o != null) o.items.size else args.size)) null
      else (if (name == "min") xs.minBy { it.v } else xs.maxBy { it.v })
    }
    // Python `round(x[, d])` uses banker's (half-to-even) rounding; integral when no precision is given.
    on("round") { num()?.let { Value.Num(it.v.setScale(int(1) ?: 0, RoundingMode.HALF_EVEN), int(1) == null) } }
    // `sum(list)` — total of a numeric list; null for any non-numeric item.
    on("sum") {
      val xs = (first as? Value.Arr)?.items?.takeIf { it.all { v -> v is Value.Num } }
      // The result is integral only when every item is. An empty list sums to integral 0, since
      // `all` holds on no items.
      xs?.let { Value.Num(it.fold(BigDecimal.ZERO) { acc, v -> acc + (v as Value.Num).v }, xs.all { (it as Value.Num).integral }) }
    }
    // `any(list)` / `all(list)` — logical-or/and of a list's truthiness; null when any item's truthiness is unknown.
    on("any", "all") {
      (first as? Value.Arr)?.items?.let { xs ->
        val bs = xs.map { v -> i.truthy(v) ?: return@on null }
        // Every item's truthiness is resolved first, so one unknown item makes the whole result
        // null. An empty list gives `any` false and `all` true.
        Value.Bool(if (name == "any") bs.any { it } else bs.all { it })
      }
    }
    // `sorted(list)` — delegates to CommonLibrary's `sorted`; `sorted(list, key=f)` sorts by `f` through Callbacks.
    on("sorted") { (first as? Value.Arr)?.let { xs -> fn(1)?.let { f -> Callbacks.over(NativeCall(i, xs, "sortedBy", listOf(f), node), xs.items, f, emptyList()) } ?: CommonLibrary.call(i, xs, "sorted", emptyList(), node) } }
    // `range(stop)` / `range(start, stop[, step])` — a list of ints; null for non-numeric args or a zero
    // step, Unknown for an oversized range.
    on("range") {
      // Numeric arguments are truncated with `toInt`, so `range(2.9)` behaves like `range(2)`. Any
      // non-number becomes a null entry and rejects the call below.
      val ns = args.map { (it as? Value.Num)?.v?.toInt() }
      val (start, end, step) = when (ns.size) {
        1 -> Triple(0, ns[0] ?: return@on null, 1)
        2 -> Triple(ns[0] ?: return@on null, ns[1] ?: return@on null, 1)
        3 -> Triple(ns[0] ?: return@on null, ns[1] ?: return@on null, ns[2] ?: return@on null)
        else -> return@on null
      }
      if (step == 0) return@on null
      // At most 1001 ints are taken before materializing, so a huge range can't allocate or run forever;
      // over the cap degrades to Unknown.
      val out = generateSequence(start) { it + step }.takeWhile { if (step > 0) it < end else it > end }.take(1001).toList()
      // For example, `range(0, 2000)` takes 1001 items and becomes Unknown, while `range(0, 1000)`
      // is still a list.
      if (out.size > 1000) Value.Unknown("`range(…)` is too long to evaluate", null) else Value.Arr(out.map { Value.num(it) }.toMutableList())
    }
    // `map(fn, list)` / `filter(fn, list)` — run through Callbacks with the list as receiver; null for a
    // non-list or a non-function.
    on("map", "filter") {
      val xs = arg(1) as? Value.Arr ?: return@on null
      val f = fn(0) ?: return@on null
      Callbacks.over(NativeCall(i, xs, name, listOf(f), node), xs.items, f, emptyList())
    }
    // math.* — `math.floor(x)`/`math.ceil(x)` are integers; `math.sqrt(x)` is computed to DECIMAL64 precision.
    on("math.floor") { num()?.let { Value.Num(it.v.setScale(0, RoundingMode.FLOOR), true) } }
    on("math.ceil") { num()?.let { Value.Num(it.v.setScale(0, RoundingMode.CEILING), true) } }
    on("math.sqrt") { num()?.let { Value.num(it.v.sqrt(MathContext.DECIMAL64)) } }
    /**
     * Type queries always stay unresolved.
     */
    on("isinstance", "type") { null }
  },
  strings = natives {
    on("strip") { Value.Str(s.trim()) }
    on("lstrip") { Value.Str(s.trimStart()) }
    on("rstrip") { Value.Str(s.trimEnd()) }
    on("upper") { Value.Str(s.uppercase()) }
    on("lower") { Value.Str(s.lowercase()) }
    on("startswith") { str()?.let { Value.Bool(s.startsWith(it)) } }
    on("endswith") { str()?.let { Value.Bool(s.endsWith(it)) } }
    on("find") { str()?.let { Value.num(s.indexOf(it)) } }
    // An empty string is not a digit string.
    on("isdigit") { Value.Bool(s.isNotEmpty() && s.all { c -> c.isDigit() }) }
    // `sep.join(list)` joins the list's elements, each rendered plainly, with `sep`.
    on("join") { (first as? Value.Arr)?.let { Value.Str(it.items.joinToString(s) { v -> plain(v) }) } }
    on("split") {
      // `"a b".split()` (no arg) splits on whitespace; `"a,b".split(",")` on the literal separator.
      val parts = str()?.let { if (it.isEmpty()) fail("ValueError", "empty separator") else s.split(it) } ?: s.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
      Value.Arr(parts.map { Value.Str(it) }.toMutableList())
    }
  },
  lists = natives {
    // A null argument is skipped, but the call still yields Nothing.
    on("append") { first?.let { items.add(it) }; Value.Nothing }
    // An empty list makes `removeLastOrNull` return null, which raises the IndexError instead.
    on("pop") { items.removeLastOrNull() ?: fail("IndexError", "pop from empty list") }
    // `items.index(x)` → its position, or a ValueError naming the value.
    on("index") {
      // Matches use the evaluator's equality, and the first matching position wins.
      first?.let { a -> items.indexOfFirst { i.equal(it, a) }.let { index -> if (index >= 0) Value.num(index) else fail("ValueError", "${plain(a)} is not in list") } }
    }
  },
  objects = natives {
    // dict.get(key[, default]) → the value for `key`, else `default`, else None.
    on("get") { first?.let { k -> obj.fields[plain(k)] ?: arg(1) ?: Value.Null } }
    on("keys") { Value.Arr(obj.fields.keys.map { Value.Str(it) }.toMutableList()) }
    on("values") { Value.Arr(obj.fields.values.toMutableList()) }
    // Each entry becomes a two-element list of key then value, in the object's field order.
    on("items") { Value.Arr(obj.fields.map { (k, v) -> Value.Arr(mutableListOf(Value.Str(k), v)) }.toMutableList()) }
  },
)
