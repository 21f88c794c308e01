/*
 * Eviction causes whose wire strings fill the reason label of media.evicted.
 */
package com.midedor.shared.cache

enum class EvictReason(val wire: String) {
    TTL("ttl"),
    LRU("lru"),
}
