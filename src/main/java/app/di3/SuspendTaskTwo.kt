/*
 * Exposes the client's access-token check as a suspending Boolean function.
 */
package app.di3

import app.api.ApiClient

class SuspendTaskTwo(private val delegate: ApiClient) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean = delegate.hasAccessToken()
}
