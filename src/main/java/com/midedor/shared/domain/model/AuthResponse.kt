/*
 * Bundles an access token and a refresh token together with a User.
 */
package com.midedor.shared.domain.model

data class AuthResponse(
    val accessToken: String,
    val refreshToken: String,
    val user: User,
)
