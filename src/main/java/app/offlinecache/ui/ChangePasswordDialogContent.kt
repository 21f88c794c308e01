/*
 * Takes a composer and change flags and passes two things to f1_2.i: a remembered mode-0
 * ConfirmClickHandler, and a boolean computed from the three password states. When clicked, the
 * handler reads the current and new password values and passes them to onConfirm. With a mode-0
 * ChangePasswordCallback, that launches the password change and sets its state to false. The
 * confirmation state only feeds the boolean and never reaches the handler.
 */
package app.offlinecache.ui

import S.f1_2
import W.e0_2
import app.offlinecache.ui.ActionButtonContent
import app.ui.screens.ComposeThemeHolder
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

/**
 * Confirm button of the change-password dialog. It is enabled when the current password
 * is not blank, the new one has at least 8 characters and matches the confirmation.
 */
class ChangePasswordDialogContent(
    onConfirm: ChangePasswordCallback,
    currentPassword: e0_2<Any?>,
    newPassword: e0_2<Any?>,
    confirmPassword: e0_2<Any?>,
    theme: ComposeThemeHolder,
) : Function2<Any?, Any?, Any?> {
    @JvmField
    val onConfirm: Function2<Any?, Any?, Any?> = onConfirm

    @JvmField
    val currentPassword: e0_2<Any?> = currentPassword

    @JvmField
    val newPassword: e0_2<Any?> = newPassword

    @JvmField
    val confirmPassword: e0_2<Any?> = confirmPassword

    @JvmField
    val theme: ComposeThemeHolder = theme

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val composer = composer as W.n_2
        // When the flags masked with 0xb equal 2 and E() returns true, only T() is called and
        // nothing below runs.
        if (((changed as Number).toInt() and 0xb) == 2 && (composer as W.s).E()) {
            (composer as W.s).T()
        } else {
            val composerImpl = composer as W.s
            composerImpl.Z(-811046345)
            val onConfirm = this.onConfirm
            val changedInstance = composerImpl.g(onConfirm)
            var rememberedValue = composerImpl.O()
            val currentPassword = this.currentPassword
            val newPassword = this.newPassword
            // The handler is rebuilt when g reports a different onConfirm or when O() returns the
            // W.m_2.a sentinel. It captures the state holders rather than their values, so a click
            // uses whatever they hold at that moment.
            if (changedInstance || rememberedValue === W.m_2.a) {
                rememberedValue = ConfirmClickHandler(onConfirm, currentPassword, newPassword, 0)
                composerImpl.j0(rememberedValue)
            }
            val onClick = rememberedValue as Function0<*>
            composerImpl.q(false)
            // The third argument is true only if current is not blank, new has at least 8
            // characters and new equals confirm. For example, current "a" with new and confirm
            // both "abcdefgh" gives true. A 7-character new value, or current "   ", gives false.
            f1_2.i(
                onClick,
                null,
                !(currentPassword.value as String).isBlank() &&
                    (newPassword.value as String).length >= 8 &&
                    (newPassword.value as String) == (confirmPassword.value as String),
                null,
                null,
                null,
                null,
                null,
                null,
                e0.g_2.c(398685530, ActionButtonContent(theme, 3), composerImpl),
                composerImpl,
                805306368,
                506,
            )
        }
        return Unit
    }
}
