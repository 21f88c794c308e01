package com.midedor.shared.cache

enum class CacheReadState {
    LoadingFromCache,
    CacheHit,
    Revalidating,
    RevalidateOk,
    RevalidateFailed,
    Stale;

    /**
     * Neither function below ever returns Revalidating. A rowCount of zero or less maps to
     * LoadingFromCache, not CacheHit.
     */
    companion object {
        /** Niepusty odczyt z cache → CacheHit; pusty → LoadingFromCache. */
        fun afterCacheRead(rowCount: Int): CacheReadState =
            if (rowCount > 0) CacheHit else LoadingFromCache

        /**
         * Po próbie rewalidacji. Sukces → RevalidateOk.
         * Porażka + niepusta lokalna tablica → Stale.
         * Porażka + pusta → RevalidateFailed.
         */
        fun afterRevalidate(success: Boolean, cacheNonEmpty: Boolean): CacheReadState =
            if (success) RevalidateOk
            else if (cacheNonEmpty) Stale
            else RevalidateFailed
    }
}
