package app.chat2

/**
 * Подтвердить редактирование
 */
data class ConfirmEdit(val newContent: String) : ChatAction
