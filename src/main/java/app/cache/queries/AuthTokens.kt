/*
 * Holds one auth_tokens row; the token and user fields are nullable, while verificationStatus and
 * updatedAt are never null.
 */
package app.cache.queries

public data class AuthTokens(
  public val rowId: Long,
  public val accessToken: String?,
  public val refreshToken: String?,
  public val userId: String?,
  public val userName: String?,
  public val userRole: String?,
  public val verificationStatus: String,
  public val updatedAt: String,
) {
  /**
   * Labels each value with its auth_tokens column name and prints rowId as id.
   */
  override fun toString(): String =
      "Auth_tokens(id=$rowId, access_token=$accessToken, refresh_token=$refreshToken, user_id=$userId, user_name=$userName, user_role=$userRole, verification_status=$verificationStatus, updated_at=$updatedAt)"
}
