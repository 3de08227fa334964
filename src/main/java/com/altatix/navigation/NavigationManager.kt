package com.altatix.navigation

import com.altatix.client.request.NavigationRequest
import com.altatix.sourceparser.Language
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.io.path.invariantSeparatorsPathString
import kotlin.io.path.readText
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Go-to-definition over the Language Server Protocol: one server process per language id, started on
 * first use from its command line in [commands], with [root] as the workspace.
 */
class NavigationManager(root: Path, private val commands: Map<String, List<String>>) : AutoCloseable {
    /**
     * Absolute and normalized so it compares with the absolute paths file URIs give in target.
     */
    private val root = root.toAbsolutePath().normalize()
    private val lock = Mutex()
    private val servers = HashMap<String, Server>()

    /** Daemon threads for lsp4j's readers, so they never keep the JVM alive. */
    private val threads = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /** The definition of what stands at the request's 0-based line and column, asked of the file's language server. */
    suspend fun definition(request: NavigationRequest): Definition {
        val language = Language.forFile(request.file) { request.text } ?: return Definition("no-server", emptyList())
        val command = commands[language.id] ?: return Definition("no-server", emptyList())
        val uri = root.resolve(request.file).normalize().toUri().toString()
        // The server is started and the document opened under the lock, so concurrent requests for
        // one language start one process and send versions in order; the definition request runs
        // after the lock is released.
        val server = lock.withLock {
            val server = servers[language.id] ?: start(command).also { servers[language.id] = it }
            server.open(uri, language.id, request.text)
            server
        }
        val params = DefinitionParams(TextDocumentIdentifier(uri), Position(request.line, request.column))
        // tsserver may take seconds on its first request.
        val result = withTimeoutOrNull(60.seconds) { server.remote.textDocumentService.definition(params).await() }
        // Null both when the 60-second wait ran out and when the server answered null; either ends
        // as "unresolved".
        val targets = when {
            result == null -> emptyList()
            // A link's targetSelectionRange is the defined name, not the whole definition.
            result.isLeft -> result.left.map { target(it.uri, it.range.start.line) }
            else -> result.right.map { target(it.targetUri, it.targetSelectionRange.start.line) }
        }
        return Definition(if (targets.isEmpty()) "unresolved" else "resolved", targets)
    }

    /** The text of a target's file, [path] relative to the root or absolute. */
    suspend fun source(path: String): SourceText = withContext(Dispatchers.IO) { SourceText(root.resolve(path).readText()) }

    /** Shuts every server down (shutdown, exit), then ends its process. */
    override fun close() {
        for (server in servers.values) {
            // Each step is bounded and any failure swallowed, so the process is still destroyed
            // and the next server handled.
            runCatching {
                server.remote.shutdown().get(5, TimeUnit.SECONDS)
                server.remote.exit()
                server.process.waitFor(2, TimeUnit.SECONDS)
            }
            server.process.destroy()
        }
        servers.clear()
        threads.shutdown()
    }

    private fun target(uri: String, line: Int): DefinitionTarget {
        val file = Path.of(URI(uri)).normalize()
        val inside = file.startsWith(root)
        // Example: with root /work/app, /work/app/src/A.kt becomes "src/A.kt" with forward
        // slashes; /work/apps/B.kt stays absolute, since startsWith compares whole path
        // components.
        val path = if (inside) root.relativize(file).invariantSeparatorsPathString else file.toString()
        return DefinitionTarget(path, line, !inside, path)
    }

    /** Starts a server and initializes it with the root as its workspace folder. */
    private suspend fun start(command: List<String>): Server {
        // Stderr is discarded so an unread pipe never fills and stalls the server.
        val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val launcher = LSPLauncher.createClientLauncher(Client, process.inputStream, process.outputStream, threads, null)
        launcher.startListening()
        val remote = launcher.remoteProxy
        val rootUri = root.toUri().toString()
        val params = InitializeParams().apply {
            processId = ProcessHandle.current().pid().toInt()
            @Suppress("DEPRECATION")
            this.rootUri = rootUri
            workspaceFolders = listOf(WorkspaceFolder(rootUri, root.fileName?.toString() ?: rootUri))
            capabilities = ClientCapabilities()
            // typescript-language-server: its syntax-only tsserver would answer while the project loads, stopping at imports.
            initializationOptions = mapOf("tsserver" to mapOf("useSyntaxServer" to "never"))
        }
        remote.initialize(params).await()
        remote.initialized(InitializedParams())
        return Server(process, remote)
    }

    private class Server(val process: Process, val remote: LanguageServer) {
        /** Version and text of each opened document, by URI. */
        private val opened = HashMap<String, Pair<Int, String>>()

        /** Opens the document, or sends its new text under the next version when it changed. */
        fun open(uri: String, languageId: String, text: String) {
            val was = opened[uri]
            // Unchanged text sends nothing. Versions count from 1 per URI: didOpen with 1, then
            // didChange with 2 carrying the full text.
            if (was?.second == text) return
            val version = (was?.first ?: 0) + 1
            opened[uri] = version to text
            val documents = remote.textDocumentService
            if (was == null) documents.didOpen(DidOpenTextDocumentParams(TextDocumentItem(uri, languageId, version, text)))
            else documents.didChange(
                DidChangeTextDocumentParams(VersionedTextDocumentIdentifier(uri, version), listOf(TextDocumentContentChangeEvent(text))),
            )
        }
    }

    /** A client that ignores the server's notifications and answers workspace/configuration with nulls. */
    private object Client : LanguageClient {
        override fun telemetryEvent(data: Any?) {}
        override fun publishDiagnostics(diagnostics: PublishDiagnosticsParams?) {}
        override fun showMessage(message: MessageParams?) {}
        override fun showMessageRequest(request: ShowMessageRequestParams?): CompletableFuture<MessageActionItem?> =
            CompletableFuture.completedFuture(null)
        override fun logMessage(message: MessageParams?) {}
        /**
         * One null per requested item, matching the request's count.
         */
        override fun configuration(params: ConfigurationParams): CompletableFuture<List<Any?>> =
            CompletableFuture.completedFuture(params.items.map { null })
    }
}
