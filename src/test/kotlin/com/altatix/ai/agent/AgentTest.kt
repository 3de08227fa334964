/*
 * Runs an agent built by agent(...) against a scripted model that answers by request number, with
 * tools that record their calls in order. The tests check how refusals and unknown tool names are
 * answered, that an ending tool stops the run after its reply's other calls, that a reply without
 * calls consults shouldContinue, that a reply cut at the length limit runs nothing, and that the
 * budget ends a model that never finishes.
 */
package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionRefusal
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.output.FinishReason
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class AgentTest {
    /** A model that answers its n-th request with `reply(n)` and keeps every request. */
    private class Scripted(private val reply: (Int) -> ChatResponse) : StreamingChatModel {
        val requests = mutableListOf<ChatRequest>()

        /**
         * Replies at once in the calling thread; the request is recorded first, so the first reply
         * is reply(0).
         */
        override fun chat(chatRequest: ChatRequest, handler: StreamingChatResponseHandler) {
            requests += chatRequest
            handler.onCompleteResponse(reply(requests.size - 1))
        }
    }

    /**
     * Shared by every Tool of a test, so it gives the order of calls across all tools.
     */
    private val called = mutableListOf<String>()

    private inner class Tool(override val name: String, override val ends: Boolean = false, val refusal: String? = null) : AgentTool {
        override val title = name
        override val description = "Test tool $name."
        override val effect = ToolEffect.ACT
        override val parameters: JsonObjectSchema = JsonObjectSchema.builder().build()

        override suspend fun call(call: ToolCall): ToolResult {
            called += name
            // The name is recorded before the refusal, so refused calls still appear in called.
            refusal?.let { throw SessionRefusal(it) }
            return ToolResult.success("$name done")
        }
    }

    /**
     * Request ids run c0, c1 and so on in reply order, each with empty JSON arguments.
     */
    private fun calls(vararg names: String, finish: FinishReason = FinishReason.TOOL_EXECUTION) = ChatResponse.builder()
        .aiMessage(AiMessage.from(names.mapIndexed { i, name -> ToolExecutionRequest.builder().id("c$i").name(name).arguments("{}").build() }))
        .finishReason(finish)
        .build()

    private fun text(text: String) = ChatResponse.builder().aiMessage(AiMessage.from(text)).finishReason(FinishReason.STOP).build()

    private fun run(
        model: Scripted,
        tools: List<AgentTool>,
        budget: SessionBudget = SessionBudget(60, 12, 900_000L),
        shouldContinue: () -> String? = { null },
    ): AgentRun = runBlocking {
        // The streaming factory returns the scripted model whatever it is given.
        val models = AiModels(AiSettings("http://model.test", null, "test-model"), streaming = { model })
        agent("test", models) {
            instructions("Test.")
            // Tools are registered over two calls; the first test reaches finish, which only the
            // second call adds.
            tools(tools.take(1))
            tools(tools.drop(1))
            budget(budget)
        }.run("Go.", shouldContinue, onStep = {}, onText = {})
    }

    @Test
    fun `a refused call is answered with the refusal and the run goes on`() {
        // Reply 0 asks for a refused tool and one that does not exist; every later reply asks for
        // finish, which ends the run.
        val model = Scripted { if (it == 0) calls("early", "missing") else calls("finish") }
        val run = run(model, listOf(Tool("early", refusal = "Write the overview first."), Tool("finish", ends = true)))
        assertNull(run.failure)
        assertEquals(listOf("early", "finish"), called)
        val answers = model.requests[1].messages().filterIsInstance<ToolExecutionResultMessage>().map { it.text() }
        // Results go back in call order: the refusal text, then the unknown-tool message; missing
        // never reaches called.
        assertEquals(listOf("Write the overview first.", "There is no tool named missing."), answers)
    }

    @Test
    fun `a tool that ends stops the run after the reply's calls, run in order`() {
        val model = Scripted { calls("finish", "note") }
        val run = run(model, listOf(Tool("note"), Tool("finish", ends = true)))
        assertNull(run.failure)
        // note still runs after finish, so an ending tool lets the rest of its reply run and then
        // stops without another request.
        assertEquals(listOf("finish", "note"), called)
        assertEquals(1, model.requests.size)
    }

    @Test
    fun `a reply without calls asks shouldContinue, whose text goes on and whose null ends`() {
        // Each reply without calls takes the next entry: the text is sent as a new user message,
        // and the null ends the run.
        val asked = ArrayDeque(listOf("Explain the rest.", null))
        val model = Scripted { text("Thinking.") }
        val run = run(model, listOf(Tool("note")), shouldContinue = { asked.removeFirst() })
        assertNull(run.failure)
        assertEquals(2, model.requests.size)
        assertEquals("Explain the rest.", (model.requests[1].messages().last() as UserMessage).singleText())
    }

    @Test
    fun `a reply cut off at the output limit runs none of its calls`() {
        // Only reply 0 is cut at the length limit; reply 1 is plain text and, since shouldContinue
        // gives null, ends the run.
        val model = Scripted { if (it == 0) calls("finish", finish = FinishReason.LENGTH) else text("Done.") }
        val run = run(model, listOf(Tool("finish", ends = true)))
        assertNull(run.failure)
        assertEquals(emptyList<String>(), called)
        assertEquals(2, model.requests.size)
    }

    @Test
    fun `the budget stops a model that never finishes`() {
        val model = Scripted { calls("note") }
        // With 3 as the budget's second value, the third request is the last before the run fails
        // with SESSION_LIMIT.
        val run = run(model, listOf(Tool("note")), budget = SessionBudget(60, 3, 900_000L))
        assertEquals("SESSION_LIMIT", (run.failure as AiFailure).code)
        assertEquals(3, model.requests.size)
    }
}
