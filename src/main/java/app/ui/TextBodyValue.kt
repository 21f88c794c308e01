/*
 * MessageVariant holding a text body; toString prints it as Text(body=…).
 */
package app.ui

data class TextBodyValue(val body: String) : MessageVariant {
    override fun toString(): String = "Text(body=$body)"
}
