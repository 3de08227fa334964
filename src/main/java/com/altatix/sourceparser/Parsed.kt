package com.altatix.sourceparser

import com.altatix.client.response.WalkParameter

/** What [SourceParser] finds in one file: its classes and callables, and the calls made inside the callables. */
class ParsedSource(val symbols: List<ParsedSymbol>, val calls: List<ParsedCall>)

/**
 * A class (not [callable]) or a function, method or constructor. [id] is `path#Owner.name` (a repeated id gets
 * `@startLine`); [owner] is the enclosing class chain, or for top-level code its file's owner (Kotlin's facade `CartKt`, else the
 * file's stem, or its name when a class shares the stem).
 */
data class ParsedSymbol(
    val id: String,
    val name: String,
    val owner: String,
    val kind: String,
    val callable: Boolean,
    val startLine: Int,
    val endLine: Int,
    val parameters: List<WalkParameter>,
)

/**
 * One call site inside the callable [callerId]. [receiver] is the receiver's source text (null for a bare call),
 * [receiverType] its declared type when the code declares it. [nameLine] (1-based) and [nameColumn] (0-based,
 * -1 when unknown) place the called name. [held] is false when the call is made on a plain value (a local, a
 * parameter, a literal, another call's result); [storedIn] names the variable the result is assigned to.
 */
data class ParsedCall(
    val callerId: String,
    val name: String,
    val receiver: String?,
    val receiverType: String?,
    val arguments: String,
    val line: Int,
    val nameLine: Int,
    val nameColumn: Int,
    val constructs: Boolean,
    val held: Boolean,
    val storedIn: String? = null,
)
