package com.altatix.walkthrough.diagram

import com.altatix.client.request.NavigationRequest
import com.altatix.navigation.NavigationManager
import com.altatix.sourceparser.ParsedCall
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.*
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Call targets found through Navigation: [of] asks go-to-definition for each parsed call, and [source]
 * reads a library source's text.
 */
class NavigationCallTargets(
    private val navigation: NavigationManager,
    private val parallel: Int = 6,
    /** How long one go-to-definition (or one source read) may take before the answer is given up on. */
    private val patience: Duration = 4.seconds,
    /** How long the core is not asked after a go-to-definition has timed out. */
    private val rest: Duration = 10.seconds,
) : CallTargets {

    /** `nanoTime` before which a struggling core is simply not asked. */
    internal val quietUntil: AtomicLong = AtomicLong(Long.MIN_VALUE)

    override suspend fun of(file: String, text: String, calls: List<ParsedCall>): List<CallTarget?> =
        coroutineScope {
            // At most parallel requests run at once; results keep the order of calls.
            val permits = Semaphore(parallel)
            calls.map { call ->
                async {
                    // A call without a name column cannot be asked about.
                    if (call.nameColumn < 0) return@async null
                    permits.withPermit {
                        // Checked after taking a permit, so calls queued behind a slow one skip
                        // the core once any of them has timed out.
                        if (System.nanoTime() < quietUntil.get()) return@withPermit null
                        // Answered wraps the result so a resolved-but-empty answer (null target)
                        // is not mistaken for the timeout null that withTimeoutOrNull returns.
                        val outcome = withTimeoutOrNull(patience) { Answered(ask(file, text, call)) }
                        // A timed-out request keeps the core from being asked again for a while.
                        if (outcome == null) quietUntil.set(System.nanoTime() + rest.inWholeNanoseconds)
                        outcome?.target
                    }
                }
            }.awaitAll()
        }

    override suspend fun source(path: String): String? =
        try {
            // A source read that times out also yields null, but does not set quietUntil.
            withTimeoutOrNull(patience) { navigation.source(path).text }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (ex: Exception) {
            System.err.println("Flow: the library source $path could not be read: ${ex.message}")
            null
        }

    /** Wraps an answer so that a timeout (null) differs from an answer with no target. */
    internal class Answered(val target: CallTarget?)

    /** One call's target, or null when Navigation resolves none or the request fails. */
    private suspend fun ask(file: String, text: String, call: ParsedCall): CallTarget? =
        try {
            /**
             * The request line is zero-based while ParsedCall lines are one-based, so line 3 is
             * sent as 2; the column is passed unchanged.
             */
            val answer = navigation.definition(
                NavigationRequest(
                    file,
                    text,
                    call.nameLine - 1,
                    call.nameColumn,
                ),
            )
            /**
             * Only a "resolved" status yields a target; of several targets the first is used, and
             * its zero-based line becomes one-based.
             */
            if (answer.status != "resolved") null
            else answer.targets.firstOrNull()?.let { CallTarget(it.path, it.line + 1, it.external, it.label) }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the timeout and scope cancellation still work; any other
            // failure becomes a null target.
            throw cancelled
        } catch (ex: Exception) {
            System.err.println("Flow: Go to Definition failed for ${call.name} in $file:${call.nameLine}: ${ex.message}")
            null
        }
}
