package com.altatix.client.response

/**
 * Values travel as strings, both as inputs and as recorded values.
 */
data class NamedValue(val name: String, val value: String)

/** The result of evaluating a function over given inputs. */
data class WalkEvaluation(
    val revision: String?,
    val symbolId: String,
    val file: String,
    val language: String,
    val supported: Boolean,
    val evaluator: String,
    val slots: List<EvalSlot> = emptyList(),
    val steps: List<EvalStep> = emptyList(),
    val outcome: EvalOutcome? = null,
    val notes: List<String> = emptyList(),
)

/** An input the body reads: a parameter or a member path off one, first read on [line]. */
data class EvalSlot(val path: String, val type: String, val line: Int)

/**
 * [enter] is set only when the step walked into a callee body.
 */
data class EvalStep(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val text: String,
    val status: String,
    val values: List<NamedValue>,
    val note: String,
    val enter: EvalEnter?,
)

/** The callee body a step walked into. */
data class EvalEnter(val symbolId: String, val label: String, val inputs: List<NamedValue>, val result: String)

/** How a run ended: returned, threw, stopped or ended. */
data class EvalOutcome(
    val kind: String,
    val line: Int? = null,
    val value: String? = null,
    val why: String? = null,
    val needs: String? = null,
    val needsInput: Boolean = false,
)

/** A parameter or local followed through a function. */
data class ValueJourney(
    val symbol: String,
    val qualifiedName: String,
    val file: String,
    val name: String,
    val line: Int,
    val uses: List<JourneyUse>,
)

/**
 * [into] makes journeys nest: a use can carry the journey of another value.
 */
data class JourneyUse(
    val line: Int,
    val kind: String,
    val text: String,
    val note: String? = null,
    val unresolved: Boolean = false,
    val into: ValueJourney? = null,
)
