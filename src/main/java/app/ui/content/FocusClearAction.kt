/*
 * Builds keyboard-action lambdas that move focus between the email and password fields, each bound
 * to the FocusRequester it is given.
 */
package app.ui.content

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.ui.focus.FocusRequester

internal object FocusClearAction {
    /**
     * Focus moves only once the action fires, not when the lambda is built.
     */
    fun focusPassword(passwordFocusRequester: FocusRequester): KeyboardActionScope.() -> Unit = {
        passwordFocusRequester.requestFocus()
    }

    fun focusEmail(emailFocusRequester: FocusRequester): KeyboardActionScope.() -> Unit = {
        emailFocusRequester.requestFocus()
    }
}
