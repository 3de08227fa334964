/*
 * Checks KeptAnswers with a disk layer: each answers() call makes a new instance on the same
 * temporary folder, so only what was written to disk links two instances. The tests cover serving
 * by fingerprint, forced reloading with fresh, and a failing loader that keeps nothing.
 */
package com.altatix.cache

import com.altatix.ai.AiFailure
import java.nio.file.Path
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class KeptAnswersTest {
    @TempDir
    lateinit var dir: Path

    private val scope = CoroutineScope(SupervisorJob())

    /** A new instance kept on the same disk space, as after a restart. */
    private fun answers() = KeptAnswers<String>(scope, MemoryPolicy(10L, Duration.ofHours(1)), { it.toByteArray() }, { String(it) })
        .apply { keepOn(DiskCache(dir).space("replies", 1, DiskPolicy(Duration.ofDays(1)))!!) }

    @Test
    fun `an answer kept by one instance is served by the next from disk, under its fingerprint only`() = runBlocking {
        assertEquals("first", answers().get("root", "slot", "fp") { "first" })
        val next = answers()
        // fail() as the loader proves the answer came from disk without loading; another
        // fingerprint in the same slot loads anew.
        assertEquals("first", next.get("root", "slot", "fp") { fail("loaded again") })
        assertEquals("changed", next.get("root", "slot", "other") { "changed" })
    }

    @Test
    fun `fresh loads again and replaces the kept answer`() = runBlocking {
        answers().get("root", "slot", "fp") { "first" }
        assertEquals("again", answers().get("root", "slot", "fp", fresh = true) { "again" })
        // A third instance sees the replaced answer.
        assertEquals("again", answers().get("root", "slot", "fp") { fail("loaded again") })
    }

    @Test
    fun `a loader that throws keeps nothing and its exception reaches the caller`() = runBlocking {
        val failure = AiFailure("FLOW_INVALID", "Unreadable.")
        val answers = answers()
        // assertThrows takes a plain lambda, so the suspending get needs its own runBlocking.
        assertSame(failure, assertThrows<AiFailure> { runBlocking { answers.get("root", "slot", "fp") { throw failure } } })
        // The same instance loads again, which shows the failure was not kept.
        assertEquals("loaded", answers.get("root", "slot", "fp") { "loaded" })
    }
}
