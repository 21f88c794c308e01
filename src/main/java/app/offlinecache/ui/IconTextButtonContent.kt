// updateChangedFlags is only published for compiler-generated restart code
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.offlinecache.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.graphics.vector.ImageVector
import components.IconTextButton
import kotlin.jvm.functions.Function2

/**
 * Holds the arguments of one IconTextButton call so Compose can run that call again as a restart
 * lambda with a new Composer.
 */
class IconTextButtonContent(
    val icon: ImageVector,
    val background: Long,
    val tint: Long,
    val text: String,
    val onClick: () -> Unit,
    val borderColor: Long,
    val enabled: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Forwards the stored arguments unchanged. The changed mask passed to invoke is not used,
        // and the stored mask gets its lowest bit set before updateChangedFlags.
        IconTextButton(
            icon,
            background,
            tint,
            text,
            onClick,
            borderColor,
            enabled,
            composer,
            updateChangedFlags(changedFlags or 1),
            defaultFlags
        )
    }
}
