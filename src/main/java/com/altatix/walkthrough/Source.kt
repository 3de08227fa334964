package com.altatix.walkthrough

import com.altatix.ai.ModelJson

/**
 * Prefixes each line with its line number, counting from [startLine].
 *
 * This is the coordinate system the model is shown -- the line numbers it quotes back map straight onto the source.
 */
internal fun numbered(text: String, startLine: Int): String =
  text
    .lines()
    .mapIndexed { i, line -> "${startLine + i} | $line" }
    .joinToString("\n")

/** Strips a markdown code fence around a model reply. */
internal fun unfenced(text: String) = ModelJson.unfenced(text)
