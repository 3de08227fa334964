/*
 * Walks the folder once at construction, keeps every regular file whose language can be found as a
 * SourceFile, builds the SourceIndex from those files and derives a short fingerprint of their
 * paths, sizes and times. The remaining methods delegate to that index, so files added later are
 * not indexed, while file and line reads see the disk as it is at the time of the call.
 */
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.Language
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/** What was indexed: [snapshot] fingerprints the indexed files' paths, sizes and modification times. */
class WorkspaceStatus(val snapshot: String?)

/** A source folder, indexed when opened: every file [Language] knows, outside build and hidden folders. */
class WorkspaceManager(root: Path) {
    private val folder: Path = root.toAbsolutePath().normalize()
    val root: Path? = folder

    /** The index itself, for the read tools' name lookups. */
    internal val source: SourceIndex
    private val status: WorkspaceStatus

    init {
        val files = ArrayList<SourceFile>()
        val stamps = ArrayList<String>()
        Files.walkFileTree(folder, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
                val name = dir.fileName?.toString().orEmpty()
                // The root itself is never skipped, even when its own name starts with a dot.
                val skipped = dir != folder && (name in SKIPPED || name.startsWith("."))
                return if (skipped) FileVisitResult.SKIP_SUBTREE else FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                if (!attrs.isRegularFile) return FileVisitResult.CONTINUE
                // Lazy, so the file is read only when the language lookup asks for its start or
                // once a language is found; a read error is thrown inside runCatching.
                val text by lazy { String(Files.readAllBytes(file), Charsets.UTF_8) }
                // An unreadable file is left out.
                runCatching {
                    val language = Language.forFile(file.fileName.toString()) { text.take(4000) } ?: return FileVisitResult.CONTINUE
                    // Relative path with '/' separators on every platform, matching the paths and
                    // ids the index builds.
                    val path = folder.relativize(file).joinToString("/")
                    files.add(SourceFile(path, language, text))
                    stamps.add("$path|${attrs.size()}|${attrs.lastModifiedTime().toMillis()}")
                }
                return FileVisitResult.CONTINUE
            }

            // A file that cannot be visited is passed over rather than ending the walk.
            override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
        })
        source = SourceIndex(folder, files)
        // Stamps are sorted so the fingerprint does not depend on walk order; a stamp looks like
        // src/A.kt|120|5000, and the status keeps the first 16 hex digits (8 bytes) of the
        // SHA-256.
        val digest = MessageDigest.getInstance("SHA-256").digest(stamps.sorted().joinToString("\n").toByteArray())
        status = WorkspaceStatus(digest.joinToString("") { "%02x".format(it) }.take(16))
    }

    val index: CodeIndex get() = source

    fun status(): WorkspaceStatus = status

    fun node(id: String): FlowNode? = source.node(id)

    fun structure(id: String): WalkStructureResponse? = source.structure(id)

    /** The source of function [id], cut after [maxLines] lines. */
    fun code(id: String, maxLines: Int): CodeSpanResponse? {
        val node = source.node(id) ?: return null
        val last = minOf(node.endLine, node.startLine + maxLines - 1)
        return source.lines(node.file, node.startLine, last)?.copy(truncated = last < node.endLine)
    }

    fun edges(id: String, outgoing: Boolean): List<FlowEdge> = source.edges(id, outgoing)

    fun lines(path: String, from: Int, to: Int): CodeSpanResponse? = source.lines(path, from, to)

    private companion object {
        val SKIPPED = setOf(".git", "target", "build", "node_modules")
    }
}
