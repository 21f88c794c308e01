package com.midedor.app.viewmodel

/**
 * Целевой DM-канал; [slug] идентифицирует канал.
 */
enum class DmTarget(val slug: String) {
    /**
     * The slug, not the constant name, identifies the channel; the two differ.
     */
    MIDEDOR("admin"),
    ANNA("vera"),
    ;
}
