package com.altatix.walkthrough

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ActivityDiagram
import com.altatix.client.response.FlowEntry
import com.altatix.client.response.NamedValue
import com.altatix.client.response.SequenceDiagram
import com.altatix.client.response.ValueJourney
import com.altatix.client.response.WalkEvaluation
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkStructureResponse

/**
 * Produces every walkthrough for the Walk tab: the single-file flow, target inputs, runtime values,
 * and the static and dynamic multi-file layers.
 */
interface WalkthroughManager {
  /** The structure of [symbolId]'s walkthrough. */
  suspend fun structure(symbolId: String): WalkStructureResponse?

  /**
   * Decomposes the symbol and streams the walkthrough.
   *
   * [cancelled] lets a superseded request stop instead of streaming to the void.
   */
  suspend fun explain(
    request: WalkthroughRequest,
    cancelled: () -> Boolean = { false },
    emit: (WalkEvent) -> Unit,
  )

  /**
   * Resolves a walkthrough over concrete parameter values.
   *
   * Non-streaming: the whole result comes back at once.
   */
  suspend fun evaluate(request: WalkEvalRequest): WalkEvaluation?

  /** Example inputs for the symbol's parameters. */
  suspend fun suggestInputs(symbolId: String): List<NamedValue>

  /**
   * Follows one value from declaration to its uses, on demand -- the function-level lineage view (purely graph-derived).
   *
   * [name] picks the value to follow.
   */
  suspend fun journey(symbolId: String, name: String): ValueJourney?

  /** The body of [symbolId] as a flowchart with branching made explicit -- the structural view, purely graph-derived. */
  suspend fun activity(symbolId: String): ActivityDiagram?

  /** The execution-order lineage for one entry point -- graph-derived; [depth] bounds how many calls it follows. */
  suspend fun sequence(entryId: String, depth: Int = 6): SequenceDiagram?

  /** The menu of entry points to walk through. */
  suspend fun entries(): List<FlowEntry>

  /**
   * Draws the multi-file sequence for [entryId].
   *
   * The drawn branch is chosen by [focus]; [fresh] forces a new draw, for when the code changed.
   */
  suspend fun drawSequence(entryId: String, focus: String?, fresh: Boolean = false): SequenceDiagram?
}
