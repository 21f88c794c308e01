/*
 * Acts as a two-argument function that forwards a stored label and action to one of five
 * composables, picked by kind. It takes the Composer from its first argument and ignores the
 * second. Each call passes the stored flags with the lowest bit set through updateChangedFlags, so
 * the target treats the call as forced to recompose.
 */
package update

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.chat.compose.ChatComposables
import app.ui.common.UiHelpers
import app.media.ui.showFullscreenImage
import app.navigation.SideEffectAction
import app.ui.chat.ChatScreens
import app.ui.screens.ModerationOwner
import app.ui2.ScreenLambda
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function2

class UpdateScreenLambda(

    private val label: String,

    private val onAction: Function0<*>,

    private val flags: Int,

    private val kind : Int

) : Function2<Any?,Any?,Unit> {
    override fun invoke(p1: Any?, p2: Any?) : Unit {
        // The caller must pass a Composer as the first argument, or this cast throws.
        val composer = p1 as Composer

        when(kind){

            0 -> UpdateNotice( label , onAction as SideEffectAction , composer , updateChangedFlags(flags or 0b1))

            1 -> ChatScreens.FullscreenVideoPlayer( label , onAction as () -> Unit , composer , updateChangedFlags(flags or 0b1))

            2 -> showFullscreenImage( label , onAction as () -> Unit , composer , updateChangedFlags(flags or 0b1))

            3 -> UiHelpers.TintedSurface( label , onAction as ModerationOwner , composer , updateChangedFlags( flags or 0b1))

            else -> ChatComposables.EditMessageHeader( label , onAction as ScreenLambda , composer , updateChangedFlags( flags or 0b1))


        }
    }

}
