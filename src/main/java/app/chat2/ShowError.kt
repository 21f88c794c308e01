package app.chat2

/**
 * Показать ошибку пользователю
 */
data class ShowError(val message: String) : ChatEffect
