/*
 * Renders one row of a list about message readers, chosen by kind. Kind 0 is a reader row with an
 * avatar and a name. The other kinds are chips: a header chip, a chip with a locally built vector
 * icon, and a chip with the icon from UiHelpers.getCheckCircleIcon(). items holds MessageReader
 * values for kind 0 and strings for every other kind, and index must be valid for items. Kind 2
 * builds its icon only while LayoutUtils.cachedVerifiedIcon is null and then stores it there, so
 * later rows and instances reuse the same ImageVector.
 */
package app.chat.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.feed.IconChip
import app.ui.common.UiHelpers
import app.ui.login.LayoutUtils
import app.ui.screens.AdminPanel
import app.ui.screens.AppColors
import coil.compose.AsyncImage
import com.midedor.shared.domain.model.MessageReader

class ReaderItemContent(
    val items: List<*>,
    val colors: AppColors,
    val kind: Int,
) {

    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // kind never changes for an instance. Values 0, 1 and 2 have their own branches, and any
        // other value, negatives included, uses the last branch.
        when (kind) {
            0 -> {
                val reader = items[index] as MessageReader
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val avatarUrl = reader.avatarUrl
                    // isNullOrBlank sends null, empty and whitespace-only URLs to the placeholder,
                    // so AsyncImage is only given a URL with visible characters.
                    if (!avatarUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = null,
                            modifier = Modifier.size(32.dp).clip(CircleShape),
                        )
                    } else {
                        // Initial of the reader's name as a placeholder avatar
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).background(colors.primary.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // For a name like "anna" this shows "A". A null name shows "?". An
                            // empty name gives an empty string from take(1), so the circle is left
                            // blank.
                            Text(text = (reader.name ?: "?").take(1).uppercase(), color = colors.primary, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The fallback label applies only to null; an empty name renders as empty
                    // text.
                    Text(text = reader.name ?: "Пользователь", color = colors.textPrimary, fontSize = 15.sp)
                }
            }
            1 -> {
                val header = items[index] as String
                // The chip receives AdminPanel.colors() as its second argument, the secondary
                // colour, and two translucent variants of it at 0.05 and 0.15 alpha.
                IconChip(header, AdminPanel.colors(), colors.secondary, colors.secondary.copy(alpha = 0.05f), colors.secondary.copy(alpha = 0.15f))
                // Every chip branch adds the same 10 dp gap below its chip, so the list spacing
                // stays even across kinds.
                Spacer(modifier = Modifier.height(10.dp))
            }
            2 -> {
                val item = items[index] as String
                // The Elvis operator means the builder below runs only while the shared cache is
                // empty; the also block after build() writes the result back for reuse.
                val img = LayoutUtils.cachedVerifiedIcon ?: ImageVector.Builder(
                    name = "Filled.Verified",
                    defaultWidth = 24.dp, defaultHeight = 24.dp,
                    viewportWidth = 24f, viewportHeight = 24f
                ).path(fill = SolidColor(Color.Black)) {
                    // The path is made of two closed subpaths filled with a black SolidColor, both
                    // in the 24 by 24 viewport declared above.
                    moveTo(23f, 12f)
                    lineToRelative(-2.44f, -2.79f)
                    lineToRelative(0.34f, -3.69f)
                    lineToRelative(-3.61f, -0.82f)
                    lineTo(15.4f, 1.5f)
                    lineTo(12f, 2.96f)
                    lineTo(8.6f, 1.5f)
                    lineTo(6.71f, 4.69f)
                    lineTo(3.1f, 5.5f)
                    lineTo(3.44f, 9.2f)
                    lineTo(1f, 12f)
                    lineToRelative(2.44f, 2.79f)
                    lineToRelative(-0.34f, 3.7f)
                    lineToRelative(3.61f, 0.82f)
                    lineTo(8.6f, 22.5f)
                    lineToRelative(3.4f, -1.47f)
                    lineToRelative(3.4f, 1.46f)
                    lineToRelative(1.89f, -3.19f)
                    lineToRelative(3.61f, -0.82f)
                    lineToRelative(-0.34f, -3.69f)
                    lineTo(23f, 12f)
                    close()
                    // The second subpath starts here, separate from the first one closed just
                    // above.
                    moveTo(10.09f, 16.72f)
                    lineToRelative(-3.8f, -3.81f)
                    lineToRelative(1.48f, -1.48f)
                    lineToRelative(2.32f, 2.33f)
                    lineToRelative(5.85f, -5.87f)
                    lineToRelative(1.48f, 1.48f)
                    lineTo(10.09f, 16.72f)
                    close()
                }.build().also { LayoutUtils.cachedVerifiedIcon = it }
                // Unlike the header chip, this chip receives only the text, the icon and the
                // primary colour.
                IconChip(item, img, colors.primary)
                Spacer(modifier = Modifier.height(10.dp))
            }
            else -> {
                val item = items[index] as String
                // This is the fallback for every kind not matched above; the icon comes from
                // UiHelpers.getCheckCircleIcon() on each composition, with no local cache.
                IconChip(item, UiHelpers.getCheckCircleIcon(), colors.primary)
                Spacer(modifier = Modifier.height(10.dp))
            }
        }
    }
}
