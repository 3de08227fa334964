package com.altatix.ai

/** A failure whose [message] is meant for the user, with a [code] for the program. */
class AiFailure(
    val code: String,
    override val message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
