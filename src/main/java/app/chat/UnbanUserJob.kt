/*
 * Unbans a user by posting an empty map to the admin unban endpoint through the Ktor client, then
 * clears bannedAt on the user in detailState.
 */
package app.chat

import io.ktor.client.request.post
import io.ktor.client.request.setBody

class UnbanUserJob(
    private val viewModel: AdminUsersViewModel,
    private val userId: String,
) {
    suspend operator fun invoke() {
        viewModel.adminApi.apiClient.client.post("/api/v1/admin/users/$userId/unban") {
            setBody(emptyMap<String, String>())
        }
        // Only reached if post does not throw; a null user stays null.
        val current = viewModel.getDetailState()
        viewModel.detailState.value = current.copy(user = current.user?.copy(bannedAt = null))
    }
}
