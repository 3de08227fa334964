package com.altatix.ai.session

/** The bounds of one agent run: tool calls, model replies and wall-clock milliseconds. */
data class SessionBudget(
    val maxToolCalls: Int = 60,
    val maxReplies: Int = 12,
    val maxMillis: Long = 900_000L,
)
