package com.altatix.walkthrough.diagram

import com.altatix.sourceparser.ParsedCall

/**
 * Resolves where call sites land while a diagram is rendered, and supplies the contents of
 * files outside the project.
 */
interface CallTargets {
  /**
   * Resolves call sites in [file] (whose content is [text]).
   * Returns one entry per input call; null where a call is not resolved.
   */
  suspend fun of(file: String, text: String, calls: List<ParsedCall>): List<CallTarget?>

  /** The content of an out-of-tree [path]; null when it cannot be read. */
  suspend fun source(path: String): String? = null

  companion object {
    /**
     * Default that resolves nothing and reads no out-of-tree source.
     */
    val NONE = object : CallTargets {
      // Keeps the one-entry-per-call contract: the result always matches calls in size, all null.
      override suspend fun of(file: String, text: String, calls: List<ParsedCall>) = calls.map { null }
    }
  }
}
