package app.ui.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer

// kind 0 labels a TextButton, any other kind an OutlinedButton.
class ButtonLabel(private val text: String, private val kind: Int) : Function3<RowScope, Composer, Int, Unit> {
    /**
     * Only kind picks the branch here.
     */
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) = when (kind) {
        0 -> Text(text = text)
        else -> Text(text = text)
    }
}
