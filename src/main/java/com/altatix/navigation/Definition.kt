package com.altatix.navigation

/** A go-to-definition answer: [status] is "resolved" when [targets] came back, else "unresolved" or "no-server". */
data class Definition(val status: String, val targets: List<DefinitionTarget>)

/**
 * Where a definition lies: [path] relative to the root inside it, absolute outside it ([external]);
 * [line] is 0-based; [label] is the path shown.
 */
data class DefinitionTarget(val path: String, val line: Int, val external: Boolean, val label: String)

/** The text of a target's file. */
data class SourceText(val text: String)
