/*
 * Draws one of six preview sections picked by a fixed index: a set of button variants, a theme
 * toggle, three text fields, two channel rows, a row of reaction chips, or six message bubbles of
 * different content types. The stateful sections all follow one pattern. Each value is fetched
 * with O() between a Z(key) call and q(false). Only when O() returns the m_2.a marker is a new
 * value built and passed to j0(), so creation happens only on that empty path. Setters are stored
 * the same way, each in its own Z/q pair right after its state.
 */
package app.ui.chat2

import C.x0_2
import W.e0_2
import W.f0_2
import W.m_2
import W.n_2
import W.s
import app.ui.action.ActionLambda
import app.ui.bubble.MessageBubble
import app.ui.button.ButtonVariantPreview
import app.ui.channel.ChannelListContent
import app.ui.field.FormTextField
import app.ui.model.ButtonVariant
import app.ui.model.DeletedContent
import app.ui.model.FileContent
import app.ui.model.ImageContent
import app.ui.model.StickerContent
import app.ui.TextBodyValue
import app.ui.preview.StateContent
import app.ui.reaction.ReactionChip
import app.ui.state.StateSetter
import app.ui.theme.AppTheme
import app.persistent.g_2

class PreviewSectionLambda(val index: Int) : Function2<n_2?, Int, Unit> {

    override operator fun invoke(composer: n_2?, int: Int) {
        // Captured once before the branch so every slot check below compares identity (===)
        // against this same marker.
        val empty = m_2.a
        // Skip when the composer reports nothing changed
        if ((int and 0xb) == 2) {
            // Only flags whose masked value equals 2 lead to the cast and the E() check. Any other
            // flags go straight to drawing the section.
            val composerImpl = composer as s
            if (composerImpl.E()) {
                composerImpl.T()
                return
            }
        }
        when (index) {
            0 -> {
                // All six calls share ActionLambda(6) as the action and the same composer. The
                // fourth argument picks the variant, with null meaning the default style.
                ButtonVariantPreview("Primary", ActionLambda(6), null, null, false, false, composer, 54, 60)
                ButtonVariantPreview("Secondary", ActionLambda(6), null, ButtonVariant.SECONDARY, false, false, composer, 3126, 52)
                ButtonVariantPreview("Text", ActionLambda(6), null, ButtonVariant.TEXT, false, false, composer, 3126, 52)
                ButtonVariantPreview("Danger", ActionLambda(6), null, ButtonVariant.DANGER, false, false, composer, 3126, 52)
                // Loading is the only call that passes true in the fifth position.
                ButtonVariantPreview("Loading", ActionLambda(6), null, null, true, false, composer, 24630, 44)
                // Apart from the label, this call's arguments match Primary's, and only the two
                // trailing integers differ.
                ButtonVariantPreview("Disabled", ActionLambda(6), null, null, false, false, composer, 196662, 28)
            }
            1 -> {
                val composerImpl = composer as s
                composerImpl.Z(-481579430)
                // The state holding false under policy f0_2.e is built only on the empty path and
                // then fetched back on later calls.
                var checkedState = composerImpl.O()
                if (checkedState === empty) {
                    checkedState = W.d_2.J(false, f0_2.e)
                    composerImpl.j0(checkedState)
                }
                val checked = checkedState as e0_2
                composerImpl.q(false)
                // AppTheme gets the stored Boolean as its first argument, and the content built by
                // g_2.c wraps StateContent around the same state object, so both share one value.
                AppTheme(checked.value as Boolean, g_2.c(323888690, StateContent(checked, 3), composerImpl), composerImpl, 48)
            }
            2 -> {
                val composerImpl = composer as s
                composerImpl.Z(608829048)
                var nameState = composerImpl.O()
                // Taken once and shared by all three text states.
                val policy = f0_2.e
                if (nameState === empty) {
                    nameState = W.d_2.J("", policy)
                    composerImpl.j0(nameState)
                }
                val name = nameState as e0_2
                composerImpl.q(false)
                val nameValue = name.value as String
                composerImpl.Z(608831620)
                var nameSetter = composerImpl.O()
                if (nameSetter === empty) {
                    // The setter gets its own slot beside the state, so onNameChange is created
                    // only once. Each field's StateSetter uses a different second argument (15,
                    // 16, 17).
                    nameSetter = StateSetter(name, 15)
                    composerImpl.j0(nameSetter)
                }
                val onNameChange = nameSetter as Function1<String, Unit>
                composerImpl.q(false)
                // The first field starts from an empty string and passes no fifth argument.
                FormTextField(nameValue, onNameChange, null, "Email", null, false, null, null, null, composerImpl, 3120, 500)
                composerImpl.Z(608834152)
                var invalidEmailState = composerImpl.O()
                if (invalidEmailState === empty) {
                    invalidEmailState = W.d_2.J("user@example.com", policy)
                    composerImpl.j0(invalidEmailState)
                }
                val invalidEmail = invalidEmailState as e0_2
                composerImpl.q(false)
                val invalidEmailValue = invalidEmail.value as String
                composerImpl.Z(608837220)
                var invalidEmailSetter = composerImpl.O()
                if (invalidEmailSetter === empty) {
                    invalidEmailSetter = StateSetter(invalidEmail, 16)
                    composerImpl.j0(invalidEmailSetter)
                }
                val onInvalidEmailChange = invalidEmailSetter as Function1<String, Unit>
                composerImpl.q(false)
                // This field starts prefilled and is the only one passing a non-null fifth
                // argument, "Invalid".
                FormTextField(invalidEmailValue, onInvalidEmailChange, null, "Email", "Invalid", false, null, null, null, composerImpl, 27696, 484)
                composerImpl.Z(608840480)
                var passwordState = composerImpl.O()
                if (passwordState === empty) {
                    passwordState = W.d_2.J("password", policy)
                    composerImpl.j0(passwordState)
                }
                val password = passwordState as e0_2
                composerImpl.q(false)
                val passwordValue = password.value as String
                composerImpl.Z(608843300)
                var passwordSetter = composerImpl.O()
                if (passwordSetter === empty) {
                    passwordSetter = StateSetter(password, 17)
                    composerImpl.j0(passwordSetter)
                }
                val onPasswordChange = passwordSetter as Function1<String, Unit>
                composerImpl.q(false)
                // Only the password field passes true in the sixth position.
                FormTextField(passwordValue, onPasswordChange, null, "Password", null, true, null, null, null, composerImpl, 199728, 468)
            }
            3 -> {
                // Both rows pass null fourth and the same trailing 438. They differ only in name,
                // text and the third argument, 0 versus 4.
                ChannelListContent("Alice", "Hi there", 0, null, composer, 438)
                ChannelListContent("VIP Channel", "Exclusive content for paid", 4, null, composer, 438)
            }
            4 -> {
                val start = C.j.a
                val spacing = C.g_2(8)
                val modifier = i0.n_2.b
                // Built from the 8-unit spacing and i0.b_2.j, then handed to W.d_2.R together with
                // G0.j.f below.
                val rowPolicy = x0_2.b(spacing, i0.b_2.j, composer, 6)
                val composerImpl = composer as s
                // Read before d0() so the check further down can compare the slot's value with it.
                val compositeKeyHash = composerImpl.P
                val localMap = composerImpl.n()
                val materialized = i0.a_2.d(composer, modifier)
                val factory = G0.j.b
                // When composerImpl.a is not a W.e_2, the code calls W.d_2.E() and throws
                // NullPointerException, so the rest runs only with that type.
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                // The flag O chooses between m(factory) and m0(). Either way, the same R calls
                // follow.
                if (composerImpl.O) {
                    composerImpl.m(factory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, rowPolicy, G0.j.f)
                W.d_2.R(composer, localMap, G0.j.e)
                val setCompositeKeyHash = G0.j.g
                // The hash is written when O is true or when the slot's value differs from the
                // hash read earlier, and skipped otherwise.
                if (composerImpl.O || composerImpl.O() != compositeKeyHash) {
                    c.b_2.v(compositeKeyHash, composerImpl, compositeKeyHash, setCompositeKeyHash)
                }
                W.d_2.R(composer, materialized, G0.j.d)
                // The three chips sit between d0() and the closing q(true). Their counts are 3, 1
                // and 99, and only the first passes true as its third argument.
                ReactionChip("\ud83d\udc4d", 3, true, null, null, composer, 438)
                ReactionChip("\u2764\ufe0f", 1, false, null, null, composer, 438)
                ReactionChip("\ud83d\ude02", 99, false, null, null, composer, 438)
                composerImpl.q(true)
            }
            else -> {
                // There is one bubble per content type, with text appearing twice. The second
                // argument is true for all except the "Hi back" text and the deleted item.
                MessageBubble(TextBodyValue("Hello, world"), true, "12:34", null, null, null, composer, 432, 56)
                // Only this bubble passes a fifth argument, "Alice".
                MessageBubble(TextBodyValue("Hi back"), false, "12:35", null, "Alice", null, composer, 25008, 40)
                // Only the image bubble passes a sixth argument, "Photo".
                MessageBubble(ImageContent(), true, "12:36", null, null, "Photo", composer, 197040, 24)
                MessageBubble(FileContent(), true, "12:37", null, null, null, composer, 432, 56)
                MessageBubble(StickerContent(), true, "12:38", null, null, null, composer, 432, 56)
                MessageBubble(DeletedContent(), false, "12:39", null, null, null, composer, 432, 56)
            }
        }
    }
    
    companion object {
        /**
         * One shared instance per section. MESSAGES uses index 5, but any index not matched above
         * also draws the messages.
         */
        val BUTTONS: PreviewSectionLambda = PreviewSectionLambda(0)
        val TOGGLE: PreviewSectionLambda = PreviewSectionLambda(1)
        val FIELDS: PreviewSectionLambda = PreviewSectionLambda(2)
        val CHANNELS: PreviewSectionLambda = PreviewSectionLambda(3)
        val REACTIONS: PreviewSectionLambda = PreviewSectionLambda(4)
        val MESSAGES: PreviewSectionLambda = PreviewSectionLambda(5)
    }
}
