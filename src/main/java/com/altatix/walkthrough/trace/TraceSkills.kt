/*
 * Holds the catalogue of walk notes, each paired with a test on a TraceSubject, and picks the
 * notes that fit. Three helpers build the tests: one looks for any given kind in the subject's
 * syntax set, one looks for a walk step of any given kind, and one compares the language id
 * exactly. select keeps every matching note in catalogue order, so one function can get several
 * notes. For example, a Kotlin function whose walk has a branch step and a loop step gets
 * branches, loops and kotlin, in that order.
 */
package com.altatix.walkthrough.trace

/** The note catalogue. */
object TraceSkills {

    /** Matches when the source contains any of the given syntax kinds. */
    private fun has(vararg kinds: String): (TraceSubject) -> Boolean = { s -> kinds.any { it in s.syntax } }

    /** Matches when the walk has a step of any of the given kinds. */
    private fun steps(vararg kinds: String): (TraceSubject) -> Boolean = { s -> s.steps.any { it.kind in kinds } }

    /** Matches the function's language id. */
    private fun language(vararg ids: String): (TraceSubject) -> Boolean = { it.language in ids }

    /**
     * The list order is the order in which select returns notes. errors combines two tests and
     * matches either a throw step or any try, catch or except syntax kind. lambdas also matches
     * nested-function kinds such as function_declaration, function_definition and function_item.
     * Language ids are compared as exact strings, so "typescript", "tsx" and "javascript" each
     * have to be listed to share the javascript note, and a language with no entry gets no
     * language note.
     */
    val ALL: List<TraceSkill> = listOf(
        TraceSkill(
            id = "branches", applies = steps("branch"),
            prompt = "At a branch, say what the condition checks and what each arm is for; the walk shows which arm ran.",
        ),
        TraceSkill(
            id = "loops", applies = steps("loop"),
            prompt = "A loop's lines are explained once and shown on every pass: say what one pass does to its item, not which item it is.",
        ),
        TraceSkill(
            id = "errors",
            applies = { s ->
                steps("throw")(s) || has("try_statement", "try_expression", "catch_clause", "except_clause")(s)
            },
            prompt = "A throw leaves the function unless a catch around it handles it: say what failure it reports and who handles it.",
        ),
        TraceSkill(
            id = "lambdas",
            applies = has(
                "lambda_literal", "anonymous_function", "lambda_expression", "arrow_function", "function_expression",
                "lambda", "func_literal", "closure_expression", "function_declaration", "function_definition",
                "function_item",
            ),
            prompt = "A lambda or nested function runs where it is called (a collection operator calls it per item), not " +
                "where it is written: explain on its line what it does to each item.",
        ),
        TraceSkill(
            id = "async", applies = has("suspend", "await_expression", "await", "go_statement", "select_statement"),
            prompt = "Say what the function waits for, what runs later or alongside it, and what a caller has before it completes.",
        ),
        TraceSkill(
            id = "kotlin", applies = language("kotlin"),
            prompt = "Kotlin: `x ?: return` and `x ?: throw` leave the function when x is null; `?.` skips the call on null. " +
                "`if` and `when` are expressions whose arm's last line is the value. `let`, `apply`, `also`, `run` run their block at once.",
        ),
        TraceSkill(
            id = "java", applies = language("java"),
            prompt = "Java: a stream pipeline runs at its terminal operation (collect, forEach, findFirst), not where each operator is written. " +
                "try-with-resources closes the resource on every exit.",
        ),
        TraceSkill(
            id = "javascript", applies = language("typescript", "tsx", "javascript"),
            prompt = "JavaScript: `?.` and `??` skip or replace null and undefined. `await` waits for the promise; a call without " +
                "it runs on while the function continues. In `if (x)`, 0, \"\" and null are false.",
        ),
        TraceSkill(
            id = "python", applies = language("python"),
            prompt = "Python: in `if x`, 0, empty collections and None are false. A comprehension is a loop in one line. " +
                "`with` closes its resource on every exit. A function that yields runs as its caller iterates.",
        ),
        TraceSkill(
            id = "go", applies = language("go"),
            prompt = "Go: errors are returned values; `if err != nil { return … }` is the error path, taken only when the inputs cause an error. " +
                "`defer` runs when the function returns, the last deferred first.",
        ),
        TraceSkill(
            id = "swift", applies = language("swift"),
            prompt = "Swift: `guard … else` leaves the function when its condition fails. `if let` and `guard let` unwrap an optional and " +
                "skip the arm when it is nil. `try` passes an error up unless a `do`/`catch` around it handles it. `defer` runs when the scope exits.",
        ),
        TraceSkill(
            id = "rust", applies = language("rust"),
            prompt = "Rust: `?` returns early with the error or None, else unwraps the value. `match` takes the first arm whose pattern " +
                "fits. The last expression without `;` is the value returned.",
        ),
    )

    /** The notes that apply to this subject. */
    fun select(subject: TraceSubject): List<TraceSkill> = ALL.filter { it.applies(subject) }
}
