package com.altatix.cache

import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Answers kept per root and slot with the fingerprint of what produced them: in memory under
 * [floor], and on disk once [keepOn] was called. A changed fingerprint misses.
 */
class KeptAnswers<V>(
    scope: CoroutineScope,
    floor: MemoryPolicy,
    private val encode: (V) -> ByteArray,
    private val decode: (ByteArray) -> V,
) {
    /**
     * The fingerprint is part of the key, so each fingerprint has its own memory entry.
     */
    private data class Key(val root: String, val slot: String, val fingerprint: String)

    private val memory = MemoryCache<Key, V>(scope, floor)

    /**
     * keepOn may run on another thread than get.
     */
    @Volatile
    private var disk: DiskSpace? = null

    /** Keeps answers in [space] too, and reads them back from it. */
    fun keepOn(space: DiskSpace) {
        disk = space
    }

    /**
     * The answer kept for [root] and [slot] under [fingerprint], else what [loader] returns, kept
     * in memory and on disk. [fresh] loads again and replaces the kept answer. A loader that throws
     * keeps nothing, and its exception reaches the caller as thrown.
     */
    suspend fun get(root: String, slot: String, fingerprint: String, fresh: Boolean = false, loader: suspend () -> V): V {
        val key = Key(root, slot, fingerprint)
        // Clearing the entry first makes the memory cache run the loader instead of handing back
        // the old value.
        if (fresh) memory.invalidate(key)
        return memory.get(key) {
            // On disk the entry is named by root and slot and starts with its fingerprint line.
            val name = fingerprint(root, slot)
            val stamp = "$fingerprint\n".toByteArray(Charsets.UTF_8)
            // A fresh load skips the disk; before keepOn there is no disk at all.
            val kept = if (fresh) null else disk?.let { space -> withContext(Dispatchers.IO) { space.read(name) } }
            // A file stamped with another fingerprint, or shorter than the stamp, misses and the
            // answer is loaded again.
            if (kept != null && kept.size >= stamp.size && kept.copyOfRange(0, stamp.size).contentEquals(stamp)) {
                decode(kept.copyOfRange(stamp.size, kept.size))
            } else {
                // A disk write that fails keeps the answer in memory only; write reports nothing.
                loader().also { answer -> disk?.let { space -> withContext(Dispatchers.IO) { space.write(name, stamp + encode(answer)) } } }
            }
        }
    }

    companion object {
        /** A stable hash of [parts]: SHA-256, in hex, of the parts joined with a separator. */
        fun fingerprint(vararg parts: String): String = sha256(parts.joinToString("\u0000"))

        /**
         * Always 64 lowercase hex characters.
         */
        internal fun sha256(text: String): String =
            MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
