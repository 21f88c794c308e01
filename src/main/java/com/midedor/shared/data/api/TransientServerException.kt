package com.midedor.shared.data.api

/**
 * A 5xx answer: the server failed this time, so the call may be retried.
 */
class TransientServerException(val statusCode: Int, message: String) : Exception(message)
