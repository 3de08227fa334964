package com.altatix.walkthrough.eval

/** One statement or if-branch actually executed, with the relevant variable values. */
data class Ran(
    val line: Int,
    val endLine: Int,
    val kind: String,
    val text: String,
    val status: String,
    val values: List<Pair<String, String>> = emptyList(),
    val note: String = "",
    /** The callee body this call line walked into. */
    val enter: Entered? = null,
)
