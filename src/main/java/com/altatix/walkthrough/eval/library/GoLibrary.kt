/*
 * Maps Go standard-library call names to native handlers that build Value results from the call's
 * arguments, read through helpers such as first, str, num and int. Most handlers return null when
 * an argument has an unexpected type, and the panic handlers raise Go panics through fail. Print
 * and log calls give Value.Nothing and produce no output. A second table dispatches methods called
 * on objects, where Error reads the message field.
 */
package com.altatix.walkthrough.eval.library

import com.altatix.walkthrough.eval.Value
import com.altatix.walkthrough.eval.errorValue
import com.altatix.walkthrough.eval.plain
import com.altatix.walkthrough.eval.show
import java.math.MathContext
import java.math.RoundingMode
import java.util.Locale

/**
 * Go stdlib subset: builtins, fmt / strconv / strings / math / errors, and the
 * `Error()` method on error values.
 */
object GoLibrary : Library(
    natives {
        /**
         * Strings count UTF-8 bytes as Go does, so "é" gives 2; objects count their fields and nil
         * counts as 0.
         */
        on("len") {
            when (val f = first) {
                is Value.Str -> Value.num(f.s.toByteArray(Charsets.UTF_8).size)
                is Value.Arr -> Value.num(f.items.size)
                is Value.Obj -> Value.num(f.fields.size)
                Value.Null -> Value.num(0L)
                else -> null
            }
        }
        on("append") {
            // A new list is built rather than adding to the argument's list, so the original array
            // stays unchanged.
            when (val f = first) {
                is Value.Arr -> Value.Arr((f.items + args.drop(1)).toMutableList())
                // Appending to nil starts from empty: append(nil, 1, 2) gives [1, 2].
                Value.Null -> Value.Arr(args.drop(1).toMutableList())
                else -> null
            }
        }
        on("min", "max") {
            // This only proceeds if every argument is a number and there is at least one, so
            // min(1, "a") or min() yields null.
            val nums = args.filterIsInstance<Value.Num>().takeIf { it.size == args.size && it.isNotEmpty() }
            // The original Num is returned, and on ties the first of the equal values wins.
            nums?.let { if (name == "min") it.minBy { n -> n.v } else it.maxBy { n -> n.v } }
        }

        // `panic(v)` fails the run with v as its message.
        on("panic") { fail("panic", first?.plain() ?: "") }

        // errors
        on("errors.New") { errorValue("error", str() ?: "") }
        /**
         * The message is formatted with the same printf as fmt.Sprintf, from the format string and
         * the remaining arguments.
         */
        on("fmt.Errorf") { str()?.let { errorValue("error", Formats.printf(it, args.drop(1))) } }

        // fmt
        on("fmt.Sprintf") { str()?.let { Value.Str(Formats.printf(it, args.drop(1))) } }
        on("fmt.Sprint") { Value.Str(args.joinToString("") { a -> a.plain() }) }
        on("fmt.Println", "fmt.Printf", "fmt.Print", "log.Printf", "log.Println", "log.Print") { Value.Nothing }

        // strings
        on("strings.ToUpper") { str()?.let { Value.Str(it.uppercase(Locale.ROOT)) } }
        on("strings.ToLower") { str()?.let { Value.Str(it.lowercase(Locale.ROOT)) } }
        on("strings.TrimSpace") { str()?.let { Value.Str(it.trim()) } }
        on("strings.Contains") { str(0)?.let { s -> str(1)?.let { sub -> Value.Bool(s.contains(sub)) } } }
        on("strings.HasPrefix") { str(0)?.let { s -> str(1)?.let { p -> Value.Bool(s.startsWith(p)) } } }
        on("strings.HasSuffix") { str(0)?.let { s -> str(1)?.let { p -> Value.Bool(s.endsWith(p)) } } }
        on("strings.Index") { str(0)?.let { s -> str(1)?.let { sub -> Value.num(s.indexOf(sub)) } } }
        /**
         * An empty separator splits into single characters, so Split("ab", "") gives ["a", "b"];
         * otherwise empty pieces are kept: Split("a,,b", ",") gives ["a", "", "b"].
         */
        on("strings.Split") { str(0)?.let { s -> str(1)?.let { sep -> Value.Arr((if (sep.isEmpty()) s.map { "$it" } else s.split(sep)).map(Value::Str).toMutableList()) } } }
        on("strings.Join") {
            (first as? Value.Arr)?.let { a -> str(1)?.let { sep -> Value.Str(a.items.joinToString(sep) { it.plain() }) } }
        }
        /**
         * The count is capped at 1000 to bound the output; a negative count panics, as in Go.
         */
        on("strings.Repeat") { str(0)?.let { s -> int(1)?.let { n -> if (n < 0) fail("panic", "strings: negative Repeat count") else Value.Str(s.repeat(n.coerceAtMost(1000))) } } }
        on("strings.ReplaceAll") {
            str(0)?.let { s -> str(1)?.let { old -> str(2)?.let { new -> Value.Str(s.replace(old, new)) } } }
        }

        // strconv
        on("strconv.Itoa") { num()?.let { Value.Str(it.show()) } }
        /**
         * The result mirrors Go's (value, err) pair as a two-element array: " 12 " is trimmed and
         * gives [12, nil], while "1.5" gives [0, error].
         */
        on("strconv.Atoi") { str()?.let { s ->
            s.trim().toLongOrNull()?.let { Value.Arr(mutableListOf(Value.num(it), Value.Null)) }
                ?: Value.Arr(mutableListOf(Value.num(0L),
                    errorValue("error", "strconv.Atoi: parsing \"${s}\": invalid syntax")))
        } }

        // math
        on("math.Abs") { num()?.let { Value.Num(it.v.abs(), false) } }
        /**
         * a is picked when the wanted direction matches the comparison: for Max(3, 5), a >= b is
         * false, which does not equal true, so b (5) is returned; ties return a.
         */
        on("math.Max", "math.Min") { num(0)?.let { a -> num(1)?.let { b ->
            if ((name == "math.Max") == (a.v >= b.v)) a else b
        } } }
        /**
         * Scale 0 drops the fraction, rounding toward negative infinity, so Floor(-1.5) gives -2.
         */
        on("math.Floor") { num()?.let { Value.Num(it.v.setScale(0, RoundingMode.FLOOR), false) } }
        on("math.Ceil") { num()?.let { Value.Num(it.v.setScale(0, RoundingMode.CEILING), false) } }
        /**
         * The root is computed to DECIMAL64's 16 significant digits.
         */
        on("math.Sqrt") { num()?.let { Value.num(it.v.sqrt(MathContext.DECIMAL64)) } }
    },
    // error values' method: `err.Error()` is the message
    objects = natives { on("Error") { obj.fields["message"] } },
)
