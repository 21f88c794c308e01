/*
 * Causes of a failed revalidation, sent as the reason label of cache.revalidate_failed.
 */
package com.midedor.shared.cache

enum class RevalidateFailReason(val wire: String) {
    TIMEOUT("timeout"),
    HTTP_ERROR("http_error"),
    CONFLICT("conflict"),
    NETWORK_DOWN("network_down"),
    PARSE_ERROR("parse_error"),
}
