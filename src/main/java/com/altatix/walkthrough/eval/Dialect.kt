package com.altatix.walkthrough.eval

import com.altatix.walkthrough.eval.library.GoLibrary
import com.altatix.walkthrough.eval.library.JsLibrary
import com.altatix.walkthrough.eval.library.JvmLibrary
import com.altatix.walkthrough.eval.library.Library
import com.altatix.walkthrough.eval.library.PythonLibrary
import com.altatix.walkthrough.eval.library.RustLibrary
import com.altatix.walkthrough.eval.syntax.GoSyntax
import com.altatix.walkthrough.eval.syntax.JavaSyntax
import com.altatix.walkthrough.eval.syntax.JsSyntax
import com.altatix.walkthrough.eval.syntax.KotlinSyntax
import com.altatix.walkthrough.eval.syntax.PythonSyntax
import com.altatix.walkthrough.eval.syntax.RustSyntax
import com.altatix.walkthrough.eval.syntax.Syntax

/**
 * One language machine. The syntax holds the grammar and these rules hold what a thing means. Most
 * languages run on the kotlin-ish defaults below, and each knob defined here is the place where one
 * language's meaning stops matching another's.
 */
internal enum class Dialect {
    /**
     * Kotlin and java differ only in grammar; both keep every default meaning rule below.
     */
    KOTLIN {
        override val syntax: Syntax get() = KotlinSyntax
        override val library: Library get() = JvmLibrary
    },

    JAVA {
        override val syntax: Syntax get() = JavaSyntax
        override val library: Library get() = JvmLibrary
    },

    JS {
        override val syntax: Syntax get() = JsSyntax
        override val library: Library get() = JsLibrary
        // JavaScript judges truth by type, so every array and object passes; emptyIsFalse stays
        // off.
        override val looseTruth = true
        // With this off, 7 / 2 gives 3.5 rather than 3.
        override val integerDivision = false
        // Arithmetic on null carries on here instead of raising nullError.
        override val nullArithmeticThrows = false
        // A primitive here is not an instance of the class that describes it.
        override val primitivesAreInstances = false
        override fun nullError(name: String) =
            errorValue("TypeError", "Cannot read properties of null (reading '$name')")
        // Null means no fault is raised, so javascript division by zero carries on with whatever
        // the arithmetic yields.
        override fun divideByZero(): Value.Obj? = null
    },

    PYTHON {
        override val syntax: Syntax get() = PythonSyntax
        override val library: Library get() = PythonLibrary
        override val looseTruth = true
        // Empty arrays and objects are false here, but an object with a type stays true even with
        // no fields.
        override val emptyIsFalse = true
        override val integerDivision = false
        // Here "a" + 1 is not joined into text, unlike kotlin.
        override val plusJoinsAnything = false
        // So xs[-1] reads the last element rather than raising indexError.
        override val negativeIndexes = true
        // Out-of-range reads raise this name, so a catch matches IndexError instead of the JVM
        // name.
        override val indexError = "IndexError"
        override fun nullError(name: String) =
            errorValue("AttributeError", "'NoneType' object has no attribute '$name'")
        override fun divideByZero(): Value.Obj? = errorValue("ZeroDivisionError", "division by zero")
    },

    GO {
        override val syntax: Syntax get() = GoSyntax
        override val library: Library get() = GoLibrary
        // Go shares the kotlin-ish defaults and changes only the fault names and messages.
        override fun nullError(name: String) = errorValue(
            "runtime.Error",
            "invalid memory address or nil pointer dereference (reading $name)",
        )
        override fun divideByZero(): Value.Obj? = errorValue("runtime.Error", "integer divide by zero")
    },

    RUST {
        override val syntax: Syntax get() = RustSyntax
        override val library: Library get() = RustLibrary
        // 0..3 covers 0, 1, 2 here, where kotlin also takes 3.
        override val rangeIncludesEnd = false
        override fun nullError(name: String) =
            errorValue("panic", "reading `$name` on None")
        override fun divideByZero(): Value.Obj? =
            errorValue("panic", "attempt to divide by zero")
    };

    /** The grammar this dialect's programs are read with. */
    internal abstract val syntax: Syntax

    /** The call library this dialect's programs run against. */
    internal abstract val library: Library

    /** True when `if (value)` accepts values other than booleans, as python does; kotlin demands a boolean. */
    internal open val looseTruth: Boolean get() = false

    /**
     * True when an empty array or object is false under [looseTruth] and a non-empty one is true,
     * as python does. Other loose languages judge by type instead: every js object, array
     * included, is truthy, so the empty array still passes an `if`.
     */
    internal open val emptyIsFalse: Boolean get() = false

    /** True when `7 / 2` truncates, as kotlin and java do; python and javascript do not. */
    internal open val integerDivision: Boolean get() = true

    /** True when `..` includes the end, as kotlin does; rust's range stops short of it. */
    internal open val rangeIncludesEnd: Boolean get() = true

    /** True when `+` turns the other side into text whatever it is, as kotlin does. */
    internal open val plusJoinsAnything: Boolean get() = true

    /** True when arithmetic on null is a fault; javascript carries on. */
    internal open val nullArithmeticThrows: Boolean get() = true

    /** `false` where a primitive is a different kind of thing from the class that describes it. */
    internal open val primitivesAreInstances: Boolean get() = true

    /** True when `xs[-1]` is the last element rather than an error, as python counts. */
    internal open val negativeIndexes: Boolean get() = false

    /** The name of the error an out-of-range index raises. */
    internal open val indexError: String get() = "IndexOutOfBoundsException"

    /** The fault raised when reading [name] on null. */
    internal open fun nullError(name: String): Value.Obj =
        errorValue("NullPointerException", "reading `$name` on null")

    /** The fault for integer division by zero, or null where the language raises none. */
    internal open fun divideByZero(): Value.Obj? = errorValue("ArithmeticException", "/ by zero")

    /** Reads a condition. Under [looseTruth], a number is itself, a string holds text, an
     *  array holds items and an object holds fields, and null or no value holds nothing; other
     *  languages refuse with null. */
    internal fun truthy(v: Value): Boolean? = when (v) {
        is Value.Bool -> v.b
        is Value.Unknown -> null
        else -> if (looseTruth) when (v) {
            // Null and no value count as false here even in python, before the emptiness rule
            // below is consulted.
            Value.Null, Value.Nothing -> false
            is Value.Num -> v.v.signum() != 0
            is Value.Str -> v.s.isNotEmpty()
            is Value.Arr -> !emptyIsFalse || v.items.isNotEmpty()
            is Value.Obj -> !emptyIsFalse || v.fields.isNotEmpty() || v.type != null
            else -> true
        } else null
    }
}

/** An error object of [type] carrying a `message` field a `catch` can read. */
internal fun errorValue(type: String, message: String) =
    Value.Obj(type, linkedMapOf("message" to Value.Str(message)))
