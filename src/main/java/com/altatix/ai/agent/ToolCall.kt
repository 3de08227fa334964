package com.altatix.ai.agent

import tools.jackson.databind.JsonNode

/** One tool call of a model reply; [arguments] is the JSON object the model wrote. */
class ToolCall(val id: String, val name: String, val arguments: JsonNode)
