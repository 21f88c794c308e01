/*
 * Marks a user as rejected through verifyUser, then copies that status into the user held in
 * detail state.
 */
package app.chat

class RejectUserTask(private val viewModel: AdminUsersViewModel, private val userId: String) {
    suspend operator fun invoke() {
        viewModel.adminApi.verifyUser(userId, "rejected")
        // State is read only after the request, so if verifyUser throws, nothing changes; a null
        // user stays null.
        val currentDetailState = viewModel._detailState.value
        val updatedUser = currentDetailState.user?.copy(verificationStatus = "rejected")
        viewModel._detailState.value = currentDetailState.copy(user = updatedUser)
    }
}
