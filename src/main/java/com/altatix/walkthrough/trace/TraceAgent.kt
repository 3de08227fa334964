package com.altatix.walkthrough.trace

import com.altatix.ai.AiModels
import com.altatix.ai.agent.agent
import com.altatix.ai.session.SessionBudget
import com.altatix.client.response.WalkContext
import com.altatix.ai.agent.AgentTool
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The explain session, run as a named [agent]. It lays out the walk through the `write_overview`,
 * `explain_lines`, and `finish_walk` tools, reads the code through its read tools, and ends by calling
 * `finish_walk`; it returns no final text, since the explanation *is* the tool calls.
 */
class TraceAgent(
    private val models: AiModels,
    private val reads: List<AgentTool>,
) {
    /**
     * Runs the walk to `finish_walk`, or until [cancelled] turns true. Cancellation is a flag, polled
     * every [POLL_MS].
     *
     * Read tools named in [SPANS] also hand what they read to [read].
     */
    suspend fun run(
        system: String,
        brief: String,
        draft: ExplainDraft,
        cancelled: () -> Boolean,
        status: (String) -> Unit,
        read: (WalkContext) -> Unit,
    ) {
        // Built fresh on each run around the caller's draft, so the tools write into that draft.
        val writes = listOf(
            WriteOverviewTool(draft),
            ExplainLinesTool(draft),
            FinishExplainingTool(draft),
        )
        // Maps each write tool's name to its title, so a tool step reports "<title>…" through
        // status; steps of read tools have no title and report nothing here.
        val titles = writes.associate { it.name to it.title }
        val walker = agent(NAME, models) {
            instructions("$system\n\n${TracePrompt.RULES}")
            // Every read tool is wrapped for status reporting, but only those named in SPANS get
            // the caller's read callback; the rest get null.
            tools(reads.map { ToldRead(it, status, read.takeIf { _ -> it.name in SPANS }) })
            tools(writes)
            budget(BUDGET)
        }
        coroutineScope {
            val session = async {
                walker.run(
                    message = brief,
                    // Asked when a round stops; tells the model what of the walk is still unfinished.
                    shouldContinue = { TracePrompt.unfinished(draft) },
                    onStep = { step ->
                        if (step.kind == "tool") titles[step.tool]?.let { status("$it…") }
                    },
                    onText = {},
                )
            }
            // Polls the caller's flag and cancels the session once it turns true.
            val watching = launch {
                // Checks the flag before each sleep, so a cancellation already requested is acted
                // on at once and a later one within about POLL_MS.
                while (true) {
                    if (cancelled()) {
                        session.cancel()
                        return@launch
                    }
                    delay(POLL_MS)
                }
            }
            try {
                // A failed session surfaces by rethrowing its failure, so a normal return means
                // the walk ended without one.
                session.await().failure?.let { throw it }
            } catch (e: CancellationException) {
                // Swallowed only when the session was cancelled at the caller's request; any other
                // cancellation is rethrown.
                if (!session.isCancelled || !cancelled()) throw e
            } finally {
                // Stops the polling loop in every outcome; without it the loop would keep
                // coroutineScope from returning.
                watching.cancel()
            }
        }
    }

    private companion object {
        /** The agent's name. */
        const val NAME = "walkthrough"

        /** How often, in milliseconds, the cancellation flag is polled. */
        const val POLL_MS = 250L

        /** The walk's session limits: 60, 12, and fifteen minutes in milliseconds. */
        val BUDGET = SessionBudget(60, 12, 900_000L)

        /** The read tools whose reads are also handed to the caller's `read`. */
        val SPANS = setOf("read_code", "describe_class")
    }
}
