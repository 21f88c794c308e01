/*
 * Telemetry events for the offline cache, cached media and optimistic swaps, each a subclass that
 * fixes a metric name and builds a string label map from enum wire values. Events are handed to
 * OfflineCacheTelemetrySink.emit, which takes this type. Numbers such as the paint time are turned
 * into strings, so every label value is a String.
 */
package com.midedor.shared.cache

/**
 * Each subclass sets name and labels once in its constructor and keeps no other state.
 */
sealed class OfflineCacheTelemetry(val name: String, val labels: Map<String, String>) {
    class Hit(screen: CacheScreen) : OfflineCacheTelemetry("cache.hit", mapOf("screen" to screen.wire))
    class Miss(screen: CacheScreen) : OfflineCacheTelemetry("cache.miss", mapOf("screen" to screen.wire))

    // pomiar czasu: etykiety tylko ekran + ms
    class PaintMs(screen: CacheScreen, ms: Int) : OfflineCacheTelemetry(
        "cache.paint_ms", mapOf("screen" to screen.wire, "ms" to ms.toString()),
    )

    class RevalidateOk(screen: CacheScreen) : OfflineCacheTelemetry(
        "cache.revalidate_ok", mapOf("screen" to screen.wire),
    )

    class RevalidateFailed(screen: CacheScreen, reason: RevalidateFailReason) : OfflineCacheTelemetry(
        "cache.revalidate_failed", mapOf("screen" to screen.wire, "reason" to reason.wire),
    )

    class StaleBannerShown(screen: CacheScreen) : OfflineCacheTelemetry(
        "cache.stale_banner_shown", mapOf("screen" to screen.wire),
    )

    class RefreshTapped(screen: CacheScreen) : OfflineCacheTelemetry(
        "cache.refresh_tapped", mapOf("screen" to screen.wire),
    )

    class BlankScreenAverted(screen: CacheScreen) : OfflineCacheTelemetry(
        "blank_screen_averted", mapOf("screen" to screen.wire),
    )

    class MediaCached(type: MediaType) : OfflineCacheTelemetry(
        "media.cached", mapOf("type" to type.wire),
    )

    class MediaEvicted(type: MediaType, reason: EvictReason) : OfflineCacheTelemetry(
        "media.evicted", mapOf("type" to type.wire, "reason" to reason.wire),
    )

    /**
     * The by label records whether the swap matched on clientNonce or on id.
     */
    class OptimisticSwap(by: SwapBy) : OfflineCacheTelemetry(
        "optimistic.swap", mapOf("by" to by.wire),
    )
}
