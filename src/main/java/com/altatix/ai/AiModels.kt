/*
 * Turns a purpose and a chat request into a reply from an OpenAI-compatible server, either whole
 * or token by token. Both `chat` and `stream` first pick a model name through `modelFor`, which
 * fails before any model is built when the settings are not available. They then run the provider
 * call inside `provided`, which lets cancellation and existing `AiFailure`s pass unchanged and
 * maps any other exception through `failure`. The plain path builds a fresh model for each call
 * and blocks on an IO thread; the streamed path turns the provider's callbacks into one suspending
 * call.
 */
package com.altatix.ai

import dev.langchain4j.exception.AuthenticationException
import dev.langchain4j.exception.ModelNotFoundException
import dev.langchain4j.exception.RateLimitException
import dev.langchain4j.exception.TimeoutException
import dev.langchain4j.model.chat.StreamingChatModel
import dev.langchain4j.model.chat.request.ChatRequest
import dev.langchain4j.model.chat.response.ChatResponse
import dev.langchain4j.model.chat.response.PartialResponse
import dev.langchain4j.model.chat.response.PartialResponseContext
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler
import dev.langchain4j.model.openai.OpenAiChatModel
import dev.langchain4j.model.openai.OpenAiStreamingChatModel
import java.net.ConnectException
import java.net.UnknownHostException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The chat models of [settings], plain and streamed. Purpose `inputs` uses the light model when one
 * is set; every other purpose uses the main model. [streaming] builds the streamed model for a model name.
 */
class AiModels(
    val settings: AiSettings,
    private val streaming: (String) -> StreamingChatModel = { name ->
        OpenAiStreamingChatModel.builder().baseUrl(settings.baseUrl).apiKey(settings.apiKey).modelName(name).build()
    },
) {
    /** The model's whole reply to [request]; fails with [AiFailure]. */
    suspend fun chat(purpose: String, request: ChatRequest): ChatResponse {
        // Chosen outside `provided`, so an AI_NOT_CONFIGURED failure reaches the caller as thrown.
        val name = modelFor(purpose)
        return provided(name) {
            // `runInterruptible` moves the blocking call onto IO threads and interrupts that
            // thread if the coroutine is cancelled, so a cancelled caller does not wait for the
            // reply.
            runInterruptible(Dispatchers.IO) {
                // A new model is built for every call, with the current settings.
                OpenAiChatModel.builder().baseUrl(settings.baseUrl).apiKey(settings.apiKey).modelName(name).build()
                    .chat(request)
            }
        }
    }

    /** The model's reply to [request], handing each token to [onToken] as it comes; fails with [AiFailure]. */
    suspend fun stream(purpose: String, request: ChatRequest, onToken: (String) -> Unit): ChatResponse {
        val name = modelFor(purpose)
        return provided(name) {
            // Building the model inside `provided` means a failure while building it is mapped
            // like a failure of the call.
            val model = streaming(name)
            // Suspends until the handler resumes it once, with the full response or the error;
            // cancelling the coroutine ends the wait at once, while the stream itself only stops
            // at its next token.
            suspendCancellableCoroutine { waiting ->
                model.chat(request, object : StreamingChatResponseHandler {
                    override fun onPartialResponse(partial: PartialResponse, context: PartialResponseContext) {
                        // A cancelled caller stops the stream at its next token.
                        if (waiting.isActive) onToken(partial.text()) else context.streamingHandle().cancel()
                    }

                    // A resume after the waiter was cancelled is ignored by the cancellable
                    // continuation.
                    override fun onCompleteResponse(response: ChatResponse) = waiting.resume(response)

                    // The error is rethrown in the caller, where `provided` maps it.
                    override fun onError(error: Throwable) = waiting.resumeWithException(error)
                })
            }
        }
    }

    // Example: purpose `inputs` with no light model set falls back to the main model, like every
    // other purpose.
    private fun modelFor(purpose: String): String {
        if (!settings.available) {
            throw AiFailure("AI_NOT_CONFIGURED", "No AI provider is set up: give a base URL and a model.")
        }
        return if (purpose == "inputs") settings.lightModel ?: settings.model else settings.model
    }

    /** Runs [call], turning a provider's failure into an [AiFailure] a user can read. */
    private suspend fun <T> provided(name: String, call: suspend () -> T): T = try {
        // The catch order matters: a `CancellationException` is also an `Exception`, so without
        // the first clause cancellation would be wrapped as AI_FAILED.
        call()
    } catch (e: CancellationException) {
        throw e
    } catch (e: AiFailure) {
        throw e
    } catch (e: Exception) {
        throw failure(e, name)
    }

    private fun failure(e: Exception, name: String): AiFailure {
        // The lazy chain of `e`, its cause, that cause's cause and so on.
        val causes = generateSequence<Throwable>(e) { it.cause }
        return when {
            // The first four cases test only the type of `e` itself, not its causes.
            e is AuthenticationException ->
                AiFailure("AI_AUTHENTICATION", "The AI provider refused the API key. Check the key.", e)
            e is ModelNotFoundException ->
                AiFailure("AI_MODEL_NOT_FOUND", "The AI provider has no model named $name.", e)
            e is RateLimitException ->
                AiFailure("AI_RATE_LIMITED", "The AI provider is limiting requests. Try again in a moment.", e)
            e is TimeoutException ->
                AiFailure("AI_TIMEOUT", "The AI provider did not answer in time. Try again.", e)
            // Connection failures are found anywhere in the chain, so a wrapper whose cause is an
            // `UnknownHostException` still gives AI_UNREACHABLE.
            causes.any { it is ConnectException || it is UnknownHostException } ->
                AiFailure("AI_UNREACHABLE", "The AI provider at ${settings.baseUrl} could not be reached.", e)
            else -> AiFailure("AI_FAILED", "The AI provider failed: ${e.message ?: e.javaClass.simpleName}", e)
        }
    }
}
