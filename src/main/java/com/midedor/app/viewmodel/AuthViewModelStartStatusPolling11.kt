/*
 * Hands a freshly polled user to the view model's applyUserStatus, passing true.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.User

private class AuthViewModelStartStatusPolling11(private val model: AuthViewModel) {
    suspend operator fun invoke(freshUser: User) { model.applyUserStatus(freshUser, true)
    }
}
