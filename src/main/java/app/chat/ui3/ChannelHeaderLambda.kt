/*
 * Holds all eight avatar arguments plus a change mask as fields. invoke forwards them unchanged to
 * ChannelAvatar together with whatever composer it is handed.
 */
package app.chat.ui3

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import com.midedor.shared.domain.model.ChannelType

// Re-runs ChannelAvatar with its captured arguments on recomposition.
class ChannelHeaderLambda(
    private val displayName: String,
    private val channelType: ChannelType,
    private val dmCounterpartyId: String?,
    private val dmCounterpartyAvatarUrl: String?,
    private val avatarEmoji: String?,
    private val backgroundBrush: Brush,
    private val clipShape: Shape,
    private val modifier: Modifier,
    private val changed: Int,
) : Function2<Composer?, Int, Unit> {

    /**
     * The captured mask gets its lowest bit set with or 1 and then passes through
     * updateChangedFlags before reaching ChannelAvatar; a mask of 6, for example, becomes 7 first.
     */
    override fun invoke(composer: Composer?, force: Int) {
        ChannelAvatar(
            displayName = this.displayName,
            channelType = this.channelType,
            dmCounterpartyId = this.dmCounterpartyId,
            dmCounterpartyAvatarUrl = this.dmCounterpartyAvatarUrl,
            avatarEmoji = this.avatarEmoji,
            backgroundBrush = this.backgroundBrush,
            clipShape = this.clipShape,
            modifier = this.modifier,
            composer,
            updateChangedFlags(this.changed or 1),
        )
    }
}
