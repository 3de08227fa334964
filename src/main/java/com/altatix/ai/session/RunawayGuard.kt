package com.altatix.ai.session

/** Keeps texts that go to a model within bounds. */
object RunawayGuard {
    /**
     * [text] cut to at most [max] characters, on a line boundary when one falls in the second half,
     * followed by a note with [hint]; a text within [max] comes back unchanged.
     */
    fun lines(text: String, max: Int, hint: String): String {
        if (text.length <= max) return text
        val head = text.take(max)
        // The cut falls on a newline only at or past half of max. With max 100, a newline at 60
        // keeps 60 characters; one at 30 keeps all 100. The note can take the result past max.
        val kept = head.lastIndexOf('\n').takeIf { it >= max / 2 }?.let { head.substring(0, it) } ?: head
        return "$kept\n[${text.length - kept.length} more characters cut. $hint]"
    }
}
