package com.altatix.walkthrough.diagram

/**
 * Where a call terminates: the defining source [path] and [line], whether the target lies
 * outside the project ([external]), and the [label] the target is shown under.
 */
data class CallTarget(
  /** The file the call resolves to, or "" when there is nothing to reference. */
  val path: String,
  val line: Int,
  val external: Boolean,
  /** The reference shown for the target; [owner] is derived from it. */
  val label: String,
) {
  /**
   * The owner a user reads a call against: the last segment of [label] without its extension,
   * or the enclosing directory (up to its first '-') when the file is a generic module facade.
   */
  val owner: String
    get() {
      // Empty segments are dropped, so a trailing or doubled '/' cannot leave the last segment
      // blank; for "src/foo/Bar.kt" the segments are src, foo, Bar.kt.
      val segments = label.split('/').filter { it.isNotEmpty() }
      // Cuts at the first '.', so "Bar.test.kt" gives "Bar"; an empty label gives "".
      val basename = segments.lastOrNull()?.substringBefore('.').orEmpty()
      // A generic facade file is named after its directory rather than itself.
      val owner = if (basename.lowercase() in GENERIC_FILES) segments.getOrNull(segments.size - 2)?.substringBefore('-').orEmpty() else basename
      // Strip Abstract/Base prefixes, but keep the name if nothing else would remain.
      return owner.removePrefix("Abstract").removePrefix("Base").ifEmpty { owner }
    }

  /**
   * Checked in lowercase, so "Index.ts" and "MOD.rs" also count as facades.
   */
  private companion object {
    /** File stems that name a generic module facade, not the owner. */
    val GENERIC_FILES = setOf("index", "mod", "lib", "main", "__init__", "init", "api", "types")
  }
}
