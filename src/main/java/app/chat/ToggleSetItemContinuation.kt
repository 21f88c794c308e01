/*
 * Adds the item to muted ids when reported enabled, otherwise removes it; failure leaves ids
 * unchanged.
 */
package app.chat

private suspend fun ChatListViewModel.toggleSetItem(itemId: String) {
    notificationPreferencesRepository.isItemEnabled(itemId).onSuccess { enabled ->
        _mutedIds.value = if (enabled) _mutedIds.value + itemId else _mutedIds.value - itemId
    }
}
