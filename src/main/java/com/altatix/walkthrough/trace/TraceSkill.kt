package com.altatix.walkthrough.trace

/**
 * A note about how the walk steps read, given to the model only when it applies to this function.
 */
class TraceSkill(
    val id: String,
    val prompt: String,
    val applies: (TraceSubject) -> Boolean,
)
