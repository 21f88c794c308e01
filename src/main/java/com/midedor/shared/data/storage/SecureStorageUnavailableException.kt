package com.midedor.shared.data.storage

/**
 * Thrown when encrypted token storage cannot be opened; tokens are never kept in plain text.
 */
class SecureStorageUnavailableException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
