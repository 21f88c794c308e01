/*
 * Creates a media3 PlayerView for a context and binds the captured player to it, with kind
 * choosing the controller, button and resize settings.
 */
package app.chat.ui3

import android.content.Context
import androidx.media3.ui.PlayerView

class PlayerViewFactory(
    private val player: f2.n_2,
    private val kind: Int,
) : Function1<Context, PlayerView> {

    override fun invoke(context: Context): PlayerView {
        val view = PlayerView(context)

        // Kind 0 and every value other than 1 configure identically: controller shown, next and
        // previous buttons hidden, resize mode 0.
        when (this.kind) {
            0 -> {
                view.setPlayer(this.player)
                view.setUseController(true)
                view.setShowNextButton(false)
                view.setShowPreviousButton(false)
                view.setResizeMode(0)
            }
            // Kind 1 hides the controller entirely, so no playback controls appear, and uses
            // resize mode 4 with shutter background color 0.
            1 -> {
                view.setPlayer(this.player)
                view.setUseController(false)
                view.setResizeMode(4)
                view.setShutterBackgroundColor(0)
            }
            else -> {
                view.setPlayer(this.player)
                view.setUseController(true)
                view.setShowNextButton(false)
                view.setShowPreviousButton(false)
                view.setResizeMode(0)
            }
        }

        return view
    }
}
