/*
 * How an optimistic swap matched, written as the by label.
 */
package com.midedor.shared.cache

enum class SwapBy(val wire: String) {
    CLIENT_NONCE("clientNonce"),
    ID("id"),
}
