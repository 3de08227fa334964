package com.altatix.ai.session

/** Thrown by a tool to refuse a call: the agent answers the model with [message] and goes on. */
class SessionRefusal(message: String) : RuntimeException(message)
