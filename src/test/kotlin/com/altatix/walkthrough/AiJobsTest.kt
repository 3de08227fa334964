/*
 * Drives DefaultWalkthroughManager over the Cart and Checkout sources through suggestInputs,
 * drawSequence and explain. Models come from one of three places. The StandIn process counts the
 * requests that reach it. replying answers every chat with one fixed text. Settings with no
 * endpoint make the jobs fail with AI_NOT_CONFIGURED or return nothing. The last test calls
 * ExplainDraft and WriteOverviewTool directly to pin down the order in which an overview and
 * explanations are accepted.
 */
package com.altatix.walkthrough

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.agent.ToolCall
import com.altatix.ai.session.SessionRefusal
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkFact
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowNode
import com.altatix.client.response.NamedValue
import com.altatix.client.response.WalkEvent
import com.altatix.client.response.WalkPhase
import com.altatix.walkthrough.trace.ExplainDraft
import com.altatix.walkthrough.trace.TraceSubject
import com.altatix.walkthrough.trace.WriteOverviewTool
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The jobs that ask a model: suggested inputs, the drawn sequence and the explained walk, against the stand-in. */
class AiJobsTest {
    /**
     * One workspace is shared by every test. The line numbers asserted below, such as 15 and 16 in
     * cut, are lines of the files as folder writes them.
     */
    private val workspace = WorkspaceManager(folder("src/shop/Cart.kt" to CART, "src/shop/Checkout.kt" to CHECKOUT))

    private fun manager(models: AiModels) = DefaultWalkthroughManager(workspace, models)

    /** A model that always replies [reply]. */
    private fun replying(reply: String) = AiModels(AiSettings("http://127.0.0.1:9/v1", null, "scripted")) {
        // The anonymous model completes synchronously inside chat and never reads the request, so
        // every prompt gets the same reply text.
        object : StreamingChatModel {
            override fun chat(chatRequest: ChatRequest, handler: StreamingChatResponseHandler) =
                handler.onCompleteResponse(ChatResponse.builder().aiMessage(AiMessage.from(reply)).build())
        }
    }

    private suspend fun walk(manager: DefaultWalkthroughManager, steps: List<WalkFact>? = null): List<WalkEvent> {
        // Evaluates cut with sum 10 and discount 3. Since 3 is not greater than 10, it takes the
        // second return and gives 7, matching the result text passed to explain below.
        val ran = manager.evaluate(WalkEvalRequest(CUT, inputs = listOf(NamedValue("sum", "10"), NamedValue("discount", "3"))))!!
        val events = mutableListOf<WalkEvent>()
        // Unless steps are supplied, the facts are copied field by field from the evaluator's own
        // steps, so explain receives a walk the code really takes.
        val facts = steps ?: ran.steps.map { WalkFact(it.line, it.endLine, it.kind, it.status, values = it.values) }
        // The listener appends each event as explain emits it, so the returned list keeps the
        // emission order.
        manager.explain(WalkthroughRequest(CUT, facts, result = "returned 7")) { events += it }
        return events
    }

    @Test
    fun `suggested inputs are the model's values for the evaluator's paths, and they run the function`() = runBlocking {
        StandIn().use { model ->
            val manager = manager(AiModels(model.settings))
            val values = manager.suggestInputs(CUT)
            assertEquals(setOf("sum", "discount"), values.map { it.name }.toSet())
            // Feeding the suggested values back into evaluate must reach a return, which shows the
            // suggestions are usable inputs.
            assertEquals("returned", manager.evaluate(WalkEvalRequest(CUT, inputs = values))!!.outcome!!.kind)
            // With no endpoint configured, suggestInputs returns an empty list instead of
            // throwing, unlike drawSequence in the next tests.
            assertEquals(emptyList<NamedValue>(), manager(AiModels(AiSettings(null, null, ""))).suggestInputs(CUT))
        }
    }

    @Test
    fun `a drawn sequence is checked against the code and kept, on disk for a new manager too`() = runBlocking {
        // A new temporary directory per run, so no disk cache from an earlier run can answer the
        // first draw.
        val disk = DiskCache(Files.createTempDirectory("replies"))
        StandIn().use { model ->
            val first = manager(AiModels(model.settings)).apply { registerCaches(CacheRegistry(), disk) }
            val drawn = first.drawSequence(PAY, null)!!
            // The drawn messages must match calls the code makes: pay calls total on cart, and
            // total calls cut on its own object.
            assertEquals(listOf("call total(code.length)", "self cut(sum, discount)"), drawn.messages.map { "${it.kind} ${it.label}" })
            first.suggestInputs(CUT)
            // asked is the request count after one draw and one suggestion. The next three calls,
            // a repeat draw and a draw and suggestion by a new manager on the same disk cache,
            // must not reach the model at all.
            val asked = model.requests
            first.drawSequence(PAY, null)
            val again = manager(AiModels(model.settings)).apply { registerCaches(CacheRegistry(), disk) }
            again.drawSequence(PAY, null)
            again.suggestInputs(CUT)
            assertEquals(asked, model.requests)
            // fresh = true skips the cached drawing and costs exactly one more request.
            again.drawSequence(PAY, null, fresh = true)
            assertEquals(asked + 1, model.requests)
        }
    }

    @Test
    fun `drawing fails with a code the reader can act on`() = runBlocking {
        // A local suspend helper that returns only the failure code, so each line below states one
        // expected outcome.
        suspend fun code(models: AiModels) = assertThrows<AiFailure> { manager(models).drawSequence(PAY, null) }.code
        assertEquals("AI_NOT_CONFIGURED", code(AiModels(AiSettings(null, null, ""))))
        // A reply that does not parse as the expected structure gives FLOW_INVALID.
        assertEquals("FLOW_INVALID", code(replying("a sequence, roughly")))
        val invented = """{"lanes":[],"messages":[{"from":"A","to":"B","label":"x()","kind":"call","file":"src/shop/Checkout.kt","line":99}],"frames":[],"notes":[]}"""
        assertEquals("FLOW_UNMATCHED", code(replying(invented)))
    }

    @Test
    fun `explain streams the read regions, the overview, one explanation a line, the result and done`() = runBlocking {
        StandIn().use { model ->
            val events = walk(manager(AiModels(model.settings)))
            val types = events.map { it.type }
            assertEquals("done", types.last())
            // Context events come before the overview's meta event, which comes before the first
            // explanation.
            assertTrue(types.indexOf("context") < types.indexOf("meta") && types.indexOf("meta") < types.indexOf("explanation"), types.toString())
            assertEquals(listOf(15, 16), events.mapNotNull { it.step?.line })
            assertEquals(1, types.count { it == "result" })
        }
    }

    @Test
    fun `explain errors arrive as an error event then done`() = runBlocking {
        val offline = manager(AiModels(AiSettings(null, null, "")))
        // The first event is dropped. What follows must be exactly the AI_NOT_CONFIGURED error and
        // then done, whose error is null.
        assertEquals(listOf("error AI_NOT_CONFIGURED", "done null"), walk(offline).drop(1).map { "${it.type} ${it.error?.code}" })
        assertEquals(listOf("error WALKTHROUGH_INVALID", "done null"),
            walk(offline, listOf(WalkFact(99, 99, "return", "ran"))).map { "${it.type} ${it.error?.code}" })
        val gone = mutableListOf<WalkEvent>()
        // An id that names no function gives WALKTHROUGH_NOT_FOUND before the model is needed, so
        // the unconfigured manager is enough.
        offline.explain(WalkthroughRequest("src/shop/Cart.kt#Cart.gone", listOf(WalkFact(15, 15, "branch", "ran")))) { gone += it }
        assertEquals(listOf("error WALKTHROUGH_NOT_FOUND", "done null"), gone.map { "${it.type} ${it.error?.code}" })
        val cancelled = mutableListOf<WalkEvent>()
        // The second argument, a check that always answers true, cuts the stream short. It still
        // ends with done, and no error or meta event is emitted.
        StandIn().use { model ->
            manager(AiModels(model.settings)).explain(WalkthroughRequest(CUT, listOf(WalkFact(15, 15, "branch", "ran"))), { true }) { cancelled += it }
        }
        assertEquals("done", cancelled.last().type)
        assertTrue(cancelled.none { it.type == "error" || it.type == "meta" })
    }

    @Test
    fun `the draft takes the overview first and once, and only lines the walk stops on`() {
        val node = FlowNode(CUT, "function", "Cart", "cut(sum, discount)", "src/shop/Cart.kt", "kotlin", 14, 17)
        val source = CodeSpanResponse("src/shop/Cart.kt", "kotlin", 14, 17, CART.lines().subList(14, 18).joinToString("\n"))
        val subject = TraceSubject(node, source, listOf(WalkFact(15, 15, "branch", "ran")), "", emptySet(), emptyList(), 0)
        val events = mutableListOf<WalkEvent>()
        // The draft sends through events::add, so events records exactly what it emits.
        val draft = ExplainDraft(subject, events::add)
        // Explaining before an overview has been written is refused.
        assertThrows(SessionRefusal::class.java) { draft.explain(listOf(ExplainDraft.Written(15, "Refuses a large discount"))) }
        // The model's arguments bind through Json.mapper into the tool's own Args, `first_line` included.
        val overview = """{"summary":"Cuts.","overview":"It subtracts.","phases":[{"title":"Subtract","summary":"s","first_line":16},{"title":"Check","summary":"c","first_line":15},{"title":"Open","summary":"o","first_line":14}]}"""
        runBlocking { WriteOverviewTool(draft).call(ToolCall("c1", "write_overview", Json.mapper.readTree(overview))) }
        assertEquals(listOf(WalkPhase("Check", "c", 15), WalkPhase("Subtract", "s", 16)), events.single().phases)
        // A second overview is refused once one has been accepted.
        assertThrows(SessionRefusal::class.java) { draft.overview("Again.", "Again.", emptyList()) }
        val answer = draft.explain(listOf(ExplainDraft.Written(15, "Refuses a large discount"), ExplainDraft.Written(16, "Subtracts")))
        assertTrue("Refused 16" in answer, answer)
        // Only one explanation event follows the meta event, even though two lines were written.
        assertEquals(listOf("meta", "explanation"), events.map { it.type })
    }
}
