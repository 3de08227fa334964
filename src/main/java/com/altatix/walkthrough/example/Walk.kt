/*
 * Opens a source folder and wires a walkthrough manager to AI models, to optional language servers
 * and to an optional disk cache. It then runs the single job named by the second argument and
 * prints the result as JSON. `main` builds everything from the arguments and the environment, and
 * `run` checks the id and dispatches the job inside `runBlocking`. Every malformed argument ends
 * through `quit` with exit status 2. `main` closes the manager and any navigation in its finally
 * block.
 */
package com.altatix.walkthrough.example

import com.altatix.ai.AiFailure
import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.cache.CacheRegistry
import com.altatix.cache.DiskCache
import com.altatix.client.Json
import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.request.WalkFact
import com.altatix.client.request.WalkthroughRequest
import com.altatix.client.response.NamedValue
import com.altatix.navigation.NavigationManager
import com.altatix.walkthrough.DefaultWalkthroughManager
import com.altatix.walkthrough.diagram.CallTargets
import com.altatix.walkthrough.diagram.NavigationCallTargets
import com.altatix.walkthrough.diagram.SequenceBuilder
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking

/**
 * This is printed on stderr whenever the job name or its arguments match none of these forms.
 */
private const val USAGE = "usage: walk <folder> entries | structure <id> | evaluate <id> [name=value...] | inputs <id> | " +
    "journey <id> <name> | activity <id> | sequence <id> [depth] | draw <id> [focus] [--fresh] | explain <id> [name=value...]"

/**
 * The example program: opens a source folder and runs one walkthrough job on it, printing the result as JSON.
 * Settings come from the environment: WALK_AI_URL, WALK_AI_KEY, WALK_AI_MODEL, WALK_AI_LIGHT_MODEL, WALK_CACHE and
 * WALK_LSP_<LANGUAGE> (a language server command for that language id, such as WALK_LSP_TYPESCRIPT).
 */
fun main(args: Array<String>) {
    if (args.size < 2) quit(USAGE)
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    if (!Files.isDirectory(folder)) quit("not a folder: ${args[0]}")
    val workspace = WorkspaceManager(folder)
    // For example, `WALK_LSP_PYTHON="server --stdio"` becomes the entry python -> [server,
    // --stdio]. The command is split on runs of whitespace.
    val servers = System.getenv().filterKeys { it.startsWith("WALK_LSP_") }
        .map { (key, command) -> key.removePrefix("WALK_LSP_").lowercase() to command.trim().split(Regex("\\s+")) }.toMap()
    // With no `WALK_LSP_` variables there is no navigation, and call targets fall back to
    // `CallTargets.NONE`.
    val navigation = servers.takeIf { it.isNotEmpty() }?.let { NavigationManager(workspace.root!!, it) }
    // A one-shot run starts its language servers cold, so an answer may take longer than a warm server's.
    val calls = navigation?.let { NavigationCallTargets(it, patience = 60.seconds) } ?: CallTargets.NONE
    val manager = DefaultWalkthroughManager(workspace, AiModels(AiSettings.fromEnvironment()), calls)
    // Caches are registered only when `WALK_CACHE` is set, and its value is taken as the disk
    // cache's path.
    System.getenv("WALK_CACHE")?.let { manager.registerCaches(CacheRegistry(), DiskCache(Path.of(it))) }
    try {
        // The job runs to completion inside `runBlocking`, so `main` returns only after it ends.
        runBlocking { run(manager, workspace, args[1], args.drop(2)) }
    } catch (failure: AiFailure) {
        quit("${failure.code}: ${failure.message}")
    } finally {
        manager.close()
        navigation?.close()
    }
}

private suspend fun run(manager: DefaultWalkthroughManager, workspace: WorkspaceManager, job: String, rest: List<String>) {
    // `entries` is the only job without an id. Every other job needs an id that the workspace
    // knows, and that is checked before dispatch.
    if (job == "entries") return print(manager.entries())
    val id = rest.firstOrNull() ?: quit(USAGE)
    workspace.node(id) ?: quit("unknown id: $id")
    val more = rest.drop(1)
    when (job) {
        "structure" -> print(manager.structure(id))
        "evaluate" -> print(manager.evaluate(WalkEvalRequest(id, inputs = named(more))))
        "inputs" -> print(manager.suggestInputs(id))
        "journey" -> print(manager.journey(id, more.firstOrNull() ?: quit(USAGE)))
        "activity" -> print(manager.activity(id))
        "sequence" -> print(manager.sequence(id, more.firstOrNull()?.let { it.toIntOrNull() ?: quit(USAGE) } ?: SequenceBuilder.DEFAULT_DEPTH))
        "draw" -> print(manager.drawSequence(id, more.firstOrNull { it != "--fresh" }, "--fresh" in more))
        "explain" -> {
            val inputs = named(more)
            // Evaluates with the same inputs, then hands the steps and a one-line ending to
            // `explain`. Each piece `explain` delivers is printed as compact JSON on its own line.
            val walk = manager.evaluate(WalkEvalRequest(id, inputs = inputs)) ?: quit("unknown id: $id")
            // An outcome of kind `return` with value 42 gives the ending "return 42". With no
            // value, the reason is used instead, and with no outcome the ending is empty.
            val ending = walk.outcome?.let { listOfNotNull(it.kind, it.value ?: it.why).joinToString(" ") }.orEmpty()
            val steps = walk.steps.map { WalkFact(it.line, it.endLine, it.kind, it.status, values = it.values) }
            manager.explain(WalkthroughRequest(id, steps, inputs, ending)) { println(Json.mapper.writeValueAsString(it)) }
        }
        else -> quit(USAGE)
    }
}

/**
 * Each argument splits at its first '=', and a missing or leading '=' leaves an empty name, which
 * quits. For example, `a=b=c` gives name `a` and value `b=c`.
 */
private fun named(arguments: List<String>): List<NamedValue> =
    arguments.map { NamedValue(it.substringBefore('=', "").ifEmpty { quit("expected name=value: $it") }, it.substringAfter('=')) }

private fun print(result: Any?) = println(Json.mapper.writerWithDefaultPrettyPrinter().writeValueAsString(result))

/**
 * Its return type is `Nothing`, so it can sit in expressions such as the elvis fallbacks in `run`.
 */
private fun quit(message: String): Nothing {
    System.err.println(message)
    exitProcess(2)
}
