package com.altatix.walkthrough.eval

/** The function body a run walked into. */
data class Entered(val symbolId: String, val label: String, val inputs: List<Pair<String, String>>, val result: String)
