package com.altatix.walkthrough

import com.altatix.ai.AiModels
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.cache.MemoryCache
import com.altatix.cache.MemoryPolicy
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
import com.altatix.walkthrough.diagram.ActivityBuilder
import com.altatix.walkthrough.diagram.CallTargets
import com.altatix.walkthrough.diagram.FlowDrawer
import com.altatix.walkthrough.diagram.SequenceBuilder
import com.altatix.walkthrough.eval.Evaluator
import com.altatix.walkthrough.eval.Journey
import com.altatix.walkthrough.inputs.InputSuggester
import com.altatix.walkthrough.trace.WalkExplainer
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceManager
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Composition root for the Walk tab.
 *
 * Pure logic lives in the `diagram`/`eval`/`inputs`/`trace` sub-packages;
 * this wires them together and adapts them to the [WalkthroughManager] contract and the
 * cache. It does no work of its own -- each call delegates to the piece that does the actual work.
 */
class DefaultWalkthroughManager
@JvmOverloads
constructor(
  private val workspace: WorkspaceManager,
  models: AiModels,
  /**
   * Maps a class simple name (from a `new` site or cross-file method call) to its declaring symbol id, so the drawer can resolve real call targets.
   */
  calls: CallTargets = CallTargets.NONE,
) : WalkthroughManager, AutoCloseable {

  // SupervisorJob keeps one failed background task from cancelling the scope shared by the input
  // suggester, flow drawer and entry cache.
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val index: CodeIndex = workspace.index

  // Pieces built over the code index.
  private val evaluator = Evaluator(index)
  private val journeys = Journey(index)
  private val activities = ActivityBuilder(index)
  private val sequences = SequenceBuilder(index, calls)
  private val inputs = InputSuggester(workspace, models, evaluator, scope)
  private val flows = FlowDrawer(workspace, models, sequences, scope)
  private val entryPoints =
    MemoryCache<Snapshot, List<FlowEntry>>(scope, MemoryPolicy(ENTRY_SNAPSHOTS, ENTRY_IDLE))
  private val explainer = WalkExplainer(workspace, models, evaluator)

  override suspend fun structure(symbolId: String) = workspace.structure(symbolId)

  override suspend fun explain(
    request: WalkthroughRequest,
    cancelled: () -> Boolean,
    emit: (WalkEvent) -> Unit,
  ) = explainer.explain(request, cancelled, emit)

  override suspend fun evaluate(request: WalkEvalRequest) =
    runInterruptible(Dispatchers.IO) { evaluator.evaluate(request) }

  override suspend fun suggestInputs(symbolId: String) = inputs.suggest(symbolId)

  // Graph work runs off the shared dispatchers -- interruptible so cancelling the request frees the IO thread.
  override suspend fun journey(symbolId: String, name: String) =
    runInterruptible(Dispatchers.IO) { journeys.follow(symbolId, name) }

  override suspend fun activity(symbolId: String) =
    runInterruptible(Dispatchers.IO) { activities.build(symbolId) }

  // Depth is clamped to 1..12 before building, so 0 or a negative asks for one level and 50 asks
  // for 12. This uses withContext, not runInterruptible, so a cancelled request does not interrupt
  // the build thread mid-call.
  override suspend fun sequence(entryId: String, depth: Int) =
    withContext(Dispatchers.IO) { sequences.build(entryId, depth.coerceIn(1, 12)) }

  override suspend fun entries(): List<FlowEntry> {
    // A workspace with no root keys on an empty root string. A new manifest snapshot yields a new
    // key, so stale entry lists are not served after the code changes.
    val key = Snapshot(workspace.root?.toString().orEmpty(), workspace.status().snapshot)
    // The scan runs only on a cache miss; a hit returns the cached list without touching the
    // index.
    return entryPoints.get(key) { runInterruptible(Dispatchers.IO) { sequences.entries() } }
  }

  override suspend fun drawSequence(entryId: String, focus: String?, fresh: Boolean) =
    flows.draw(entryId, focus, fresh)

  /** Registers this backend's runtime caches with [registry]. */
  fun registerCaches(registry: CacheRegistry, disk: DiskCache?) {
    // The label is the name shown for this cache in the registry.
    registry.register("Flows · entry points", entryPoints)
    flows.register(registry, disk)
    inputs.register(registry, disk)
  }

  override fun close() {
    // Cancelling the scope stops the background work of every piece built over it; the manager is
    // not reusable afterwards.
    scope.cancel()
  }

  /** Key for the entry-point scan: the workspace root and its manifest snapshot. */
  private data class Snapshot(val root: String, val snapshot: String?)

  companion object {
    /** The entry-point scan is scoped per workspace × manifest snapshot. */
    const val ENTRY_SNAPSHOTS = 2L

    /**
     * An entry list unread for ten minutes is dropped even if its key is still current.
     */
    val ENTRY_IDLE: Duration = Duration.ofMinutes(10)
  }
}
