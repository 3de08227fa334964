package com.altatix.ai

/** Reading JSON that a model wrote. */
object ModelJson {
    /**
     * The lazy group ends at the first closing fence, so only the first fenced block is returned.
     */
    private val fence = Regex("```[\\w-]*[ \\t]*\\n?(.*?)\\n?[ \\t]*```", RegexOption.DOT_MATCHES_ALL)

    /** [text] without the markdown code fence around it; text without a fence is only trimmed. */
    fun unfenced(text: String): String =
        fence.find(text)?.groupValues?.get(1)?.trim() ?: text.trim()
}
