package com.altatix.cache

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileTime
import java.time.Duration
import java.time.Instant

/** An entry unread for [idle] is dropped. */
data class DiskPolicy(val idle: Duration)

/** Spaces of entries kept under [dir], across runs. */
class DiskCache(private val dir: Path) {
    /** The folder for [name] at [version], with entries unread for the policy's idle time dropped; null when it can't be made. */
    fun space(name: String, version: Int, policy: DiskPolicy): DiskSpace? = try {
        // Each version has its own folder, so raising version starts empty and leaves older
        // folders as they were. Idle entries are dropped on every call.
        DiskSpace(name, version, Files.createDirectories(dir.resolve(name).resolve("v$version"))).also { it.drop(policy.idle) }
    } catch (_: IOException) {
        null
    }
}

/** Entries in [folder], one file per key named by the key's hash; reading an entry marks it used. */
class DiskSpace internal constructor(val name: String, val version: Int, val folder: Path) {
    /** The bytes kept under [key], or null. */
    fun read(key: String): ByteArray? = try {
        // Hashing gives any key a fixed 64-character hex file name.
        val file = folder.resolve(KeptAnswers.sha256(key))
        // Touching the file makes drop measure time since the last read, not since the write.
        Files.readAllBytes(file).also { Files.setLastModifiedTime(file, FileTime.from(Instant.now())) }
    } catch (_: IOException) {
        null
    }

    /** Keeps [bytes] under [key], written whole or not at all; a write that fails keeps nothing. */
    fun write(key: String, bytes: ByteArray) {
        val file = folder.resolve(KeptAnswers.sha256(key))
        var part: Path? = null
        try {
            // The temporary file is made in the same folder so that the atomic move stays on one
            // file system. A reader sees the old entry or the new one, whole.
            part = Files.createTempFile(folder, "entry", ".part")
            Files.write(part, bytes)
            Files.move(part, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: IOException) {
            // A failed cleanup is ignored, and drop later removes the file once it has been idle
            // long enough.
            part?.let { runCatching { Files.deleteIfExists(it) } }
        }
    }

    internal fun drop(idle: Duration) {
        // For example, with idle of 7 days, every file last touched more than 7 days ago is
        // deleted, leftover .part files included.
        val before = FileTime.from(Instant.now().minus(idle))
        Files.list(folder).use { files ->
            files.filter { Files.getLastModifiedTime(it) < before }.forEach { Files.deleteIfExists(it) }
        }
    }
}
