package app.feed

import androidx.compose.runtime.Composable
import app.ui.screens.AppColors

/** Shows the media at [url]; [kind] 0 is video, anything else a photo. */
internal class UrlColorsLambda(private val url: String, private val colors: AppColors, private val kind: Int) {
    @Composable
    operator fun invoke() {
        // Any kind other than 0, including negatives, shows a photo.
        when (kind) {
            0 -> VideoContent(url, colors)
            else -> PhotoContent(url, colors)
        }
    }
}
