package com.altatix.cache

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/** At most [maxEntries] entries; an entry unread for [idle] is dropped. */
data class MemoryPolicy(val maxEntries: Long, val idle: Duration)

/**
 * Values kept in memory under [policy]. A missing value is loaded once, in [scope], and callers
 * asking for the same key meanwhile share that load; a load that throws keeps nothing.
 */
class MemoryCache<K : Any, V>(scope: CoroutineScope, policy: MemoryPolicy) {
    /** A failing load does not cancel [scope]. */
    private val loads = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))

    /**
     * The entries hold loads, not values, so concurrent callers of one key await the same load.
     */
    private val entries: Cache<K, Deferred<Result<V>>> = Caffeine.newBuilder()
        .maximumSize(policy.maxEntries)
        .expireAfterAccess(policy.idle)
        .build()

    /** The value kept for [key], else what [loader] returns, kept; the loader's exception reaches the caller as thrown. */
    suspend fun get(key: K, loader: suspend () -> V): V {
        // LAZY keeps the loader from running inside Caffeine's compute; it starts at the first
        // await. runCatching keeps the exception in the Result, so the supervised scope sees no
        // failure.
        val load = entries.get(key) { loads.async(start = CoroutineStart.LAZY) { runCatching { loader() } } }
        val result = load.await()
        // Removes only this load, so a newer one stored meanwhile under the key stays.
        if (result.isFailure) entries.asMap().remove(key, load)
        return result.getOrThrow()
    }

    /** The value kept for [key], without loading. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun peek(key: K): V? =
        entries.getIfPresent(key)?.takeIf { it.isCompleted && !it.isCancelled }?.getCompleted()?.getOrNull()

    fun invalidate(key: K) = entries.invalidate(key)
}
