package com.altatix.client.request

import com.altatix.client.response.NamedValue

/** Evaluate [symbolId] over [inputs]; [assumptions] stand in for calls the evaluator cannot follow. */
data class WalkEvalRequest(
    val symbolId: String,
    val revision: String? = null,
    val inputs: List<NamedValue> = emptyList(),
    val assumptions: List<NamedValue> = emptyList(),
)

/** Explain a recorded walk of [symbolId]: its [steps], the [inputs] it ran on and how it ended. */
data class WalkthroughRequest(
    val symbolId: String,
    val steps: List<WalkFact>,
    val inputs: List<NamedValue> = emptyList(),
    val result: String = "",
)

/** One recorded step of a walk. */
data class WalkFact(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val status: String,
    val arm: String = "",
    val values: List<NamedValue> = emptyList(),
)

/** Go to the definition of what stands at the 0-based [line] and [column] of [file], whose text is [text]. */
data class NavigationRequest(val file: String, val text: String, val line: Int, val column: Int)
