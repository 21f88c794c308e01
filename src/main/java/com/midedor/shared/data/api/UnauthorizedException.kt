package com.midedor.shared.data.api

/**
 * A 401/403 answer; the message says why (e.g. account awaiting verification).
 */
class UnauthorizedException(message: String) : Exception(message)
