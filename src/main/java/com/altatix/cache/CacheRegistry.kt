package com.altatix.cache

/** The caches a program registers, so it can list them. */
class CacheRegistry {
    /**
     * Typed Any so that both cache kinds share one list, in registration order.
     */
    private val keptCaches = mutableListOf<Pair<String, Any>>()
    private val keptSpaces = mutableListOf<DiskSpace>()

    /** Each registered [MemoryCache] or [KeptAnswers], with its label. */
    val caches: List<Pair<String, Any>> get() = keptCaches
    /**
     * Both getters hand out the backing lists, so later registrations show in a list a caller
     * already holds.
     */
    val spaces: List<DiskSpace> get() = keptSpaces

    fun register(label: String, cache: MemoryCache<*, *>) {
        keptCaches += label to cache
    }

    fun register(label: String, cache: KeptAnswers<*>) {
        keptCaches += label to cache
    }

    fun register(space: DiskSpace) {
        keptSpaces += space
    }
}
