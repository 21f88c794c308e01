/*
 * Carries an authorization header value to use on a retry.
 */
package app.media

data class Retry(val authHeader: String)
