/*
 * Action that names one message by id for its read-by list.
 */
package app.chat2

data class OpenReadByList(val messageId: String) : ChatAction
