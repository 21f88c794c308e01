/*
 * Checks how AuthFailureReason.fromWwwAuthenticate reads the error_description of a Bearer
 * challenge and which reasons call for logout instead of a token refresh.
 */
package com.midedor.shared.domain.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthFailureReasonTest {
    @Test
    fun wwwAuthenticateDecidesBetweenRefreshAndLogout() {
        // Always sends realm and error="invalid_token", and appends error_description only when
        // one is given.
        fun parse(description: String?) = AuthFailureReason.fromWwwAuthenticate(
            "Bearer realm=\"api\", error=\"invalid_token\"" + (description?.let { ", error_description=\"$it\"" } ?: "")
        )
        assertEquals(AuthFailureReason.TokenExpired, parse("token_expired"))
        assertFalse(parse("token_expired").shouldLogout)
        // A challenge with no description still does not force logout.
        assertFalse(parse(null).shouldLogout)
        assertEquals(AuthFailureReason.Banned, parse("User is banned"))
        assertTrue(parse("User is banned").shouldLogout)
        assertTrue(parse("token_invalid").shouldLogout)
    }
}
