package com.midedor.shared.data.repository.chat

/**
 * Shared stable-key derivation: the client-minted nonce when present,
 * otherwise the server id.
 */
object StableKey {
    /**
     * A null or whitespace-only nonce falls back to the id. For example, (null, "m42") gives "m42"
     * and ("n7", "m42") gives "n7".
     */
    fun stableKey(clientNonce: String?, id: String): String =
        if (!clientNonce.isNullOrBlank()) clientNonce else id
}
