/*
 * Holds delete and update progress flags plus a delete error; all start false or null.
 */
package com.midedor.app.feature.profile.state

data class AccountActionsState(
    val isDeleting: Boolean = false,
    val deleteError: String? = null,
    val isUpdating: Boolean = false,
    val updateSuccess: Boolean = false,
    val accountDeleted: Boolean = false,
)
