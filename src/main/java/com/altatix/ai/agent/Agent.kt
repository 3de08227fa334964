package com.altatix.ai.agent

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.session.SessionBudget
import com.altatix.ai.session.SessionRefusal
import com.altatix.client.Json
import dev.langchain4j.agent.tool.ToolExecutionRequest
import dev.langchain4j.agent.tool.ToolSpecification
import dev.langchain4j.data.message.AiMessage
import dev.langchain4j.data.message.ChatMessage
import dev.langchain4j.data.message.SystemMessage
import dev.langchain4j.data.message.ToolExecutionResultMessage
import dev.langchain4j.data.message.UserMessage
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.output.FinishReason
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/** An agent named [name]: a model that answers through [tools] under [instructions], within [budget]. */
fun agent(name: String, models: AiModels, configure: AgentBuilder.() -> Unit): Agent =
    AgentBuilder().apply(configure).let { Agent(name, models, it.instructions, it.tools.toList(), it.budget) }

/**
 * Built only through agent(), which copies the tool list.
 */
class AgentBuilder internal constructor() {
    internal var instructions = ""
    internal val tools = mutableListOf<AgentTool>()
    internal var budget = SessionBudget()

    fun instructions(text: String) {
        instructions = text
    }

    /** Adds [list] to the agent's tools. */
    fun tools(list: List<AgentTool>) {
        tools += list
    }

    fun budget(budget: SessionBudget) {
        this.budget = budget
    }
}

/** One step of a run: a model reply (`reply`) or a tool call (`tool`, with the [tool]'s name). */
class AgentStep(val kind: String, val tool: String? = null)

/** How a run ended: [failure] is null when it ended normally. */
class AgentRun(val failure: Throwable?)

class Agent internal constructor(
    val name: String,
    private val models: AiModels,
    private val instructions: String,
    private val tools: List<AgentTool>,
    private val budget: SessionBudget,
) {
    /**
     * When two tools share a name, the later one is the one called.
     */
    private val byName = tools.associateBy { it.name }
    private val specifications = tools.map {
        ToolSpecification.builder().name(it.name).description(it.description).parameters(it.parameters).build()
    }

    /**
     * Sends [message] and runs the model's tool calls, reply after reply. The run ends when a tool
     * with `ends` succeeds, when a reply has no tool calls and [shouldContinue] answers null (a text
     * is sent on as the next message), or past the budget. A failure is returned, never thrown;
     * cancelling the coroutine stops the run.
     */
    suspend fun run(
        message: String,
        shouldContinue: () -> String?,
        onStep: (AgentStep) -> Unit,
        onText: (String) -> Unit,
    ): AgentRun = try {
        // At the deadline the loop is cancelled and null comes back. For example, 900000 ms is
        // reported as "900 seconds".
        withTimeoutOrNull(budget.maxMillis) { loop(message, shouldContinue, onStep, onText) }
            ?: AgentRun(over("${budget.maxMillis / 1000} seconds"))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures from the model, a tool or a budget bound all end here as the run's failure.
        AgentRun(e)
    }

    private suspend fun loop(
        message: String,
        shouldContinue: () -> String?,
        onStep: (AgentStep) -> Unit,
        onText: (String) -> Unit,
    ): AgentRun {
        // The system message is not kept here; it is put first on every request.
        val history = mutableListOf<ChatMessage>(UserMessage.from(message))
        var replies = 0
        var calls = 0
        while (true) {
            // Checked before each request, so maxReplies 12 allows 12 replies and the 13th attempt
            // fails. 0 allows none, and a negative bound never trips.
            if (replies++ == budget.maxReplies) throw over("${budget.maxReplies} model replies")
            val request = ChatRequest.builder()
                .messages(listOf(SystemMessage.from(instructions)) + history)
                .toolSpecifications(specifications)
                .build()
            // Tokens reach onText as they stream, including those of a reply that is later cut at
            // the length limit.
            val response = models.stream(name, request, onText)
            onStep(AgentStep("reply"))
            val reply = response.aiMessage()
            val requests = reply.toolExecutionRequests().orEmpty()
            if (response.finishReason() == FinishReason.LENGTH) {
                // Its tool calls are dropped, so the history holds no call without an answer.
                if (!reply.text().isNullOrBlank()) history += AiMessage.from(reply.text())
                // The cut reply and this note still count toward the reply budget.
                history += UserMessage.from(CUT)
                continue
            }
            history += reply
            if (requests.isEmpty()) {
                // A null from shouldContinue ends the run normally; a text is sent on as the next
                // user message.
                history += UserMessage.from(shouldContinue() ?: return AgentRun(null))
                continue
            }
            var ended = false
            // Every call of a reply runs, even after an ending tool, so each call gets its result
            // message.
            for (call in requests) {
                // Counted across the whole run: with maxToolCalls 60, the 61st call fails the run.
                if (calls++ == budget.maxToolCalls) throw over("${budget.maxToolCalls} tool calls")
                onStep(AgentStep("tool", call.name()))
                val tool = byName[call.name()]
                // An unknown name answers the model with a refusal instead of failing the run.
                val result = if (tool == null) refused("There is no tool named ${call.name()}.") else call(tool, call)
                history += ToolExecutionResultMessage.from(call, result.text)
                // Only SUCCESS ends the run, so the model can retry an ending tool that was
                // refused or failed.
                if (tool != null && tool.ends && result.status == ToolStatus.SUCCESS) ended = true
            }
            if (ended) return AgentRun(null)
        }
    }

    /** Calls [tool]; a refusal, or arguments that are not JSON, becomes a refused answer. */
    private suspend fun call(tool: AgentTool, request: ToolExecutionRequest): ToolResult {
        // Null or blank arguments read as an empty object.
        val arguments = runCatching { Json.mapper.readTree(request.arguments().orEmpty().ifBlank { "{}" }) }
            .getOrNull() ?: return refused("The arguments are not valid JSON.")
        return try {
            tool.call(ToolCall(request.id().orEmpty(), request.name(), arguments))
        } catch (refusal: SessionRefusal) {
            refused(refusal.message.orEmpty())
        }
    }

    private fun refused(text: String) = ToolResult(ToolStatus.REFUSED, text)

    private fun over(bound: String) =
        AiFailure("SESSION_LIMIT", "The AI session was stopped after $bound without finishing. Try again.")

    private companion object {
        const val CUT = "Your last reply was cut off at the output limit, so none of its tool calls ran." +
            " Send them again over several shorter replies."
    }
}
