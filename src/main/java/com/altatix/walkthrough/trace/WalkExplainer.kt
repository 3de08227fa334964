package com.altatix.walkthrough.trace

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.session.RunawayGuard
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.ErrorResponse
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkContext
import com.altatix.client.response.WalkEvent
import com.altatix.walkthrough.eval.Evaluator
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.DescribeClassTool
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.ReadTool
import com.altatix.workspace.tool.SearchCodeTool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Explains one recorded walkthrough.
 *
 * - Builds a [TraceSubject] from the indexed source, structure, and incoming calls.
 * - Chooses the matching [TraceSkills] for that subject and runs one [TraceAgent] pass.
 * - Emits status, accepted read regions, completion, or error.
 */
class WalkExplainer(
    private val workspace: WorkspaceManager,
    models: AiModels,
    private val evaluator: Evaluator,
) {
    private val agent = TraceAgent(
        models,
        listOf<ReadTool>(
            FindReferencesTool(workspace),
            ReadCodeTool(workspace),
            DescribeClassTool(workspace),
            SearchCodeTool(workspace),
        ),
    )

    /** Stream the explanation for [request]. Exceptions become an `error` event; `done` always follows. */
    suspend fun explain(request: WalkthroughRequest, cancelled: () -> Boolean, emit: (WalkEvent) -> Unit) =
        withContext(Dispatchers.IO) {
            try {
                run(request, cancelled, emit)
            } catch (failure: AiFailure) {
                // The message is chosen to show the user, so it goes through unchanged.
                emit(WalkEvent(type = "error", error = ErrorResponse(failure.code, failure.message)))
            } catch (failure: Exception) {
                // Internal failure details stay in the server log; the user gets a generic message.
                System.err.println("Walkthrough failed: ${failure::class.simpleName}: ${failure.message?.take(300)}")
                emit(
                    WalkEvent(
                        type = "error",
                        error = ErrorResponse("WALKTHROUGH_FAILED", "The walkthrough could not be explained. Try again."),
                    ),
                )
            } finally {
                // This runs in finally, so `done` follows success, an error event, and a cancelled
                // run alike, and the client can always close the stream on it.
                emit(WalkEvent("done"))
            }
        }

    private suspend fun run(request: WalkthroughRequest, cancelled: () -> Boolean, emit: (WalkEvent) -> Unit) {
        // An empty walk is rejected before any workspace lookup happens.
        if (request.steps.isEmpty()) {
            throw AiFailure("WALKTHROUGH_INVALID", "There is no walk to explain. Start it again.")
        }
        val subject = subject(request)
        emit(WalkEvent("status", message = "Reading ${subject.label}…"))

        // Blank inputs are dropped before the model sees them. Names are trimmed, and each value
        // is passed through RunawayGuard with the MAX_INPUT limit.
        val given = request.inputs.filter { it.value.isNotBlank() }.map {
            NamedValue(
                name = it.name.trim(),
                value = RunawayGuard.lines(it.value, MAX_INPUT, "Ask for a shorter value."),
            )
        }

        // The draft records whether the model wrote anything, which is checked after the agent
        // returns.
        val draft = ExplainDraft(subject, emit)
        // Regions already sent, deduplicated by file and start line.
        val read = mutableListOf<WalkContext>()
        agent.run(
            system = TracePrompt.system(TraceSkills.select(subject)),
            brief = TracePrompt.brief(subject, given),
            draft = draft,
            cancelled = cancelled,
            status = { emit(WalkEvent("status", message = it)) },
            read = { place ->
                val duplicate = read.any { it.file == place.file && it.startLine == place.startLine }
                if (!duplicate) {
                    read += place
                    // The whole accumulated list goes out each time, not just the new region, so
                    // the receiver can replace its copy on every event.
                    emit(WalkEvent("context", contextRegions = read.toList()))
                }
            },
        )
        // A cancelled run ends here without an error, so the client sees only `done` and no
        // complaint about a missing explanation.
        if (cancelled()) return
        if (!draft.wrote) {
            throw AiFailure("WALKTHROUGH_INVALID", "The model did not explain the walk. Try again.")
        }
    }

    /**
     * The indexed function with its source, the syntax it uses, the recorded steps inside it,
     * and up to [MAX_CALLERS] incoming call sites.
     */
    private suspend fun subject(request: WalkthroughRequest): TraceSubject {
        // One failure value serves all three lookups, so a missing node, source or structure all
        // show the same rescan message.
        val missing = AiFailure("WALKTHROUGH_NOT_FOUND", "That function is no longer in the index. Rescan and try again.")
        val node = workspace.node(request.symbolId) ?: throw missing
        val source = workspace.code(node.id, MAX_LINES) ?: throw missing
        val structure = workspace.structure(node.id) ?: throw missing
        val parsed = evaluator.parse(structure)

        // Node kinds inside the function body, plus `suspend` when the function carries that modifier.
        val syntax = parsed?.let { found ->
            val inside = found.function.walk().drop(1)
            // The first walked node is the function itself, so `drop(1)` keeps its own kind out of
            // the set.
            inside.map { it.kind }.toSet() +
                if (inside.any { it.kind == "function_modifier" && found.tree.text(it).trim() == "suspend" }) {
                    setOf("suspend")
                } else {
                    emptySet()
                }
        }.orEmpty()

        // Accept only steps that fall inside the indexed function.
        val inRange = request.steps
            .filter { it.line in node.startLine..node.endLine }
            .take(MAX_STEPS)
        // Steps outside the node's line range are dropped rather than rejected; the walk fails
        // only when none remain, for example after the file was edited.
        if (inRange.isEmpty()) {
            throw AiFailure("WALKTHROUGH_INVALID", "The walk does not match the function any more. Start it again.")
        }

        val edges = workspace.edges(node.id, outgoing = false).filter { it.type == "call" }
        val upstream = edges.take(MAX_CALLERS).mapNotNull { edge ->
            val caller = workspace.node(edge.from) ?: return@mapNotNull null
            // The caller's line is left out when it cannot be read or is longer than MAX_CALL_LINE
            // characters, leaving just the location.
            val text = workspace.lines(caller.file, edge.line, edge.line)?.text?.trim()
                ?.takeIf { it.length <= MAX_CALL_LINE }.orEmpty()
            "${caller.owner}.${caller.label} at ${caller.file}:${edge.line}" +
                if (text.isNotEmpty()) "  `$text`" else ""
        }
        return TraceSubject(
            node = node,
            source = source,
            steps = inRange,
            result = request.result.take(MAX_RESULT),
            syntax = syntax,
            callers = upstream,
            callerCount = edges.size,
        )
    }

    private companion object {
        /** Source lines read for the explained function. */
        const val MAX_LINES = 200
        /**
         * This limit is passed to RunawayGuard.lines for each input value.
         */
        const val MAX_INPUT = 4_000
        const val MAX_CALL_LINE = 400

        /**
         * This cap applies after the range filter, so it counts only steps inside the function.
         */
        const val MAX_STEPS = 2_000

        /**
         * This limits how many call edges are looked up. Edges whose node is gone are skipped, so
         * fewer callers can be listed.
         */
        const val MAX_CALLERS = 3

        /** Characters of the recorded result passed on to the model. */
        const val MAX_RESULT = 600
    }
}
