/*
 * Marks a user verified through adminApi, then sets the loaded user's verificationStatus to
 * "verified".
 */
package app.chat

class VerifyUserJob(
    private val viewModel: AdminUsersViewModel,
    private val userId: String,
) {
    suspend operator fun invoke() {
        viewModel.adminApi.verifyUser(userId, "verified")
        val current = viewModel.getDetailState()
        viewModel.detailState.value = current.copy(
            user = current.user?.copy(verificationStatus = "verified"),
        )
    }
}
