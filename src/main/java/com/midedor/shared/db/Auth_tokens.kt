/*
 * Row pairing stored access and refresh tokens with the user's id, name, role, verification status
 * and update time.
 */
package com.midedor.shared.db

data class Auth_tokens(
    val id: Long,
    val access_token: String,
    val refresh_token: String,
    val user_id: String,
    val user_name: String,
    val user_role: String,
    val verification_status: String,
    val updated_at: String
)
