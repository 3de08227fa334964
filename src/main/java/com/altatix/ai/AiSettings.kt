package com.altatix.ai

/** Where the AI models are served: any OpenAI-compatible chat server at [baseUrl]. */
data class AiSettings(
    val baseUrl: String?,
    val apiKey: String?,
    val model: String,
    val lightModel: String? = null,
) {
    /** True when a base URL and a model are set. */
    val available: Boolean get() = !baseUrl.isNullOrBlank() && model.isNotBlank()

    companion object {
        /** The settings from `WALK_AI_URL`, `WALK_AI_KEY`, `WALK_AI_MODEL` and `WALK_AI_LIGHT_MODEL`. */
        fun fromEnvironment(env: Map<String, String> = System.getenv()): AiSettings {
            // Blank or whitespace-only values count as unset. For example, WALK_AI_URL="  " leaves
            // baseUrl null, so available is false.
            fun read(name: String) = env[name]?.trim()?.takeIf { it.isNotEmpty() }
            return AiSettings(read("WALK_AI_URL"), read("WALK_AI_KEY"), read("WALK_AI_MODEL").orEmpty(), read("WALK_AI_LIGHT_MODEL"))
        }
    }
}
