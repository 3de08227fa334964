/*
 * Carries out the list operations whose argument is a function, by calling back into interpreted
 * code for each item. The one public method first treats Python's keyed sort as `sortBy`. It then
 * picks a Kotlin collection routine by the operation's name, and that routine's lambda calls
 * `invoke` per item. Local helpers wrap that call to give a plain result, a truthiness test or a
 * sort key. A test or key that cannot be decided throws a private exception, and the outer catch
 * returns its value as the result. The in-place sorts write back into the call's own item list, so
 * the caller's receiver changes.
 */
package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Dialect
import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.plain
import com.altatix.walkthrough.eval.show
import java.math.BigDecimal

/**
 * The list operations that take a function (`map`, `filter`, `any`, `fold`, ...), under the names the six
 * languages give them, run through the interpreter's `invoke`.
 */
object Callbacks {
    /** A predicate or key that came out unknown: the whole operation is unknown. */
    private class Undecided(val value: Value) : RuntimeException(null, null, false, false)

    /**
     * Runs [c]'s operation over [items] with [fn]; [rest] holds the other arguments (an initial value, a
     * separator). Null when the name is not one of these operations.
     */
    fun over(c: NativeCall, items: List<Value>, fn: Value.Fn, rest: List<Value>): Value? {
        val i = c.i
        val rust = i.dialect == Dialect.RUST
        // A JS callback also gets the index after the item; one that takes a single parameter ignores it.
        fun each(k: Int, item: Value): Value = i.invoke(fn, listOf(item, Value.num(k)))
        /**
         * When `truthy` answers null, the callback's own value becomes the result of the whole
         * call.
         */
        fun test(k: Int, item: Value): Boolean = each(k, item).let { i.truthy(it) ?: throw Undecided(it) }
        /**
         * Only numbers and strings give keys: a number by its decimal value, a string by its text.
         * Any other result ends the call as unknown, and a result that is already unknown is
         * passed on as is.
         */
        fun key(k: Int, item: Value): Comparable<*> = when (val v = each(k, item)) {
            is Value.Num -> v.v
            is Value.Str -> v.s
            else -> throw Undecided(if (v is Value.Unknown) v else Value.Unknown("`${c.name}` compares ${v.show()}, which has no order here"))
        }
        // Rust's finders answer an Option: `Some(x)` or `None`.
        fun found(v: Value?): Value = if (v == null) Value.Null else if (rust) Value.Obj("Some", linkedMapOf("0" to v)) else v
        fun list(xs: List<Value>) = Value.Arr(xs.toMutableList())
        val indexed = items.withIndex()
        /**
         * An `Undecided` thrown inside any helper unwinds straight to the catch below, so the
         * items after it are never visited.
         */
        return try {
            // Python's `sort(key=f)` sorts in place by the key, as `sortBy` does.
            when (if (c.name == "sort" && i.dialect == Dialect.PYTHON) "sortBy" else c.name) {
                "map", "mapToInt", "mapToLong", "mapToDouble", "mapToObj" -> list(indexed.map { (k, v) -> each(k, v) })
                "mapIndexed" -> list(indexed.map { (k, v) -> i.invoke(fn, listOf(Value.num(k), v)) })
                "mapNotNull" -> list(indexed.map { (k, v) -> each(k, v) }.filter { it != Value.Null })
                "flatMap", "flat_map" -> list(indexed.flatMap { (k, v) -> each(k, v).let { r -> (r as? Value.Arr)?.items ?: listOf(r) } })
                "filter", "filterNot" -> list(indexed.filter { (k, v) -> test(k, v) != (c.name == "filterNot") }.map { it.value })
                "forEach", "for_each", "onEach" -> indexed.forEach { (k, v) -> each(k, v) }.let { if (c.name == "onEach") c.receiver else Value.Nothing }
                "forEachIndexed" -> indexed.forEach { (k, v) -> i.invoke(fn, listOf(Value.num(k), v)) }.let { Value.Nothing }
                "any", "some", "anyMatch" -> Value.Bool(indexed.any { (k, v) -> test(k, v) })
                "all", "every", "allMatch" -> Value.Bool(indexed.all { (k, v) -> test(k, v) })
                "none", "noneMatch" -> Value.Bool(indexed.none { (k, v) -> test(k, v) })
                "count" -> Value.num(indexed.count { (k, v) -> test(k, v) })
                "find", "firstOrNull", "first" -> indexed.firstOrNull { (k, v) -> test(k, v) }?.value.let {
                    // Of these three names, only `first` fails when nothing matches; `find` and
                    // `firstOrNull` pass the missing value on to `found`.
                    if (it == null && c.name == "first") c.fail("NoSuchElementException", "Collection contains no element matching the predicate.")
                    found(it)
                }
                "findLast", "lastOrNull", "last" -> indexed.lastOrNull { (k, v) -> test(k, v) }?.value.let {
                    if (it == null && c.name == "last") c.fail("NoSuchElementException", "Collection contains no element matching the predicate.")
                    found(it)
                }
                "findIndex", "indexOfFirst", "position" -> indexed.firstOrNull { (k, v) -> test(k, v) }?.index.let {
                    // When no item matches, the answer is -1 outside Rust but `Value.Null` in
                    // Rust; a match at index 2 gives 2 or `Some(2)`.
                    if (rust) found(it?.let { k -> Value.num(k) }) else Value.num(it ?: -1)
                }
                "sumOf" -> indexed.map { (k, v) -> each(k, v) }.let { xs ->
                    val ns = xs.map { it as? Value.Num ?: throw Undecided(if (it is Value.Unknown) it else Value.Unknown("`sumOf` adds ${it.show()}")) }
                    // The sum counts as integral only when every term is, so 1 plus 2.5 gives 3.5,
                    // not integral. An empty list gives an integral zero.
                    Value.Num(ns.fold(BigDecimal.ZERO) { a, n -> a + n.v }, ns.all { it.integral })
                }
                "sortedBy", "sortedByDescending", "sortBy", "sort_by_key" -> {
                    // Each key is computed once and paired with its item, so the callback runs
                    // once per item however many comparisons the sort makes.
                    val keys = indexed.map { (k, v) -> key(k, v) to v }
                    // The descending form reverses the ascending result, so items with equal keys
                    // come out in the reverse of their input order.
                    @Suppress("UNCHECKED_CAST")
                    val sorted = keys.sortedWith { a, b -> (a.first as Comparable<Any>).compareTo(b.first) }.map { it.second }
                        .let { if (c.name == "sortedByDescending") it.reversed() else it }
                    // The in-place forms sort the receiver itself.
                    if (c.name == "sortedBy" || c.name == "sortedByDescending") list(sorted)
                    else c.items.apply { clear(); addAll(sorted) }.let { if (rust) Value.Nothing else c.receiver }
                }
                // JS `sort((a, b) => a - b)` sorts the array in place by the comparator's sign.
                "sort" -> {
                    // The comparator's sign decides the order: for 3 and 1, `a - b` is 2, so 3 is
                    // placed after 1. A result that is not a number ends the call as unknown.
                    val sorted = items.sortedWith { a, b ->
                        (i.invoke(fn, listOf(a, b)) as? Value.Num)?.v?.signum() ?: throw Undecided(Value.Unknown("the comparator of `sort` gives no number"))
                    }
                    // The JS form returns the receiver array itself.
                    c.items.apply { clear(); addAll(sorted) }.let { c.receiver }
                }
                "maxBy", "minBy", "maxByOrNull", "minByOrNull", "max_by_key", "min_by_key" -> {
                    val keys = indexed.map { (k, v) -> key(k, v) to v }
                    @Suppress("UNCHECKED_CAST")
                    val order = Comparator<Pair<Comparable<*>, Value>> { a, b -> (a.first as Comparable<Any>).compareTo(b.first) }
                    // An empty list gives null here. Only `maxBy` and `minBy` turn that into a
                    // failure; the other names answer `Value.Null`.
                    val best = (if (c.name.startsWith("max")) keys.maxWithOrNull(order) else keys.minWithOrNull(order))?.second
                    if (best == null && (c.name == "maxBy" || c.name == "minBy")) c.fail("NoSuchElementException", "Collection is empty.")
                    found(best)
                }
                "fold" -> items.fold(rest.firstOrNull() ?: return null) { acc, v -> i.invoke(fn, listOf(acc, v)) }
                "reduce" -> {
                    // With no initial value, the first item seeds the accumulator and is dropped
                    // from the fold. For [1, 2, 3] and addition, the fold starts at 1 and gives 6.
                    // An empty list with no initial value fails, as a TypeError under JS.
                    val start = rest.firstOrNull() ?: items.firstOrNull()
                        ?: c.fail(if (i.dialect == Dialect.JS) "TypeError" else "UnsupportedOperationException", "Empty collection can't be reduced.")
                    (if (rest.isEmpty()) items.drop(1) else items).fold(start) { acc, v -> i.invoke(fn, listOf(acc, v)) }
                }
                "joinToString" -> Value.Str(indexed.joinToString((rest.firstOrNull() as? Value.Str)?.s ?: ", ") { (k, v) -> plain(each(k, v)) })
                else -> null
            }
        } catch (undecided: Undecided) {
            // The value that could not be decided becomes the whole result of the call.
            undecided.value
        }
    }
}
