package com.midedor.shared.jobs.metrics

/**
 * Vocabolario chiuso per il campo `endpointClass`: si registra **la classe** dell'endpoint,
 * MAI l'URL/host/path. Tutto ciò che non rientra nelle altre classi → [OTHER].
 */
public object EndpointClass {
    /**
     * Values go verbatim into endpointClass, so renaming one changes the serialized string.
     */
    public const val AUTH_REFRESH: String = "auth-refresh"
    public const val PROFILE: String = "profile"
    public const val CHANNELS: String = "channels"
    public const val MESSAGES: String = "messages"
    public const val FEED: String = "feed"
    public const val MEDIA_FILE: String = "media-file"
    public const val MEDIA_SIGNED: String = "media-signed"
    /**
     * Fallback keeping the vocabulary closed for any unlisted endpoint.
     */
    public const val OTHER: String = "other"
}
