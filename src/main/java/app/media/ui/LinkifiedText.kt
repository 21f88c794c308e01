package app.media.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
* Text composable rendering linkified message body text.
*
* @param text Message text
* @param textColor Base text color
* @param onTagClick Callback for clicked tags
*/
@Composable
fun LinkifiedText(
    text: String,
    textColor: Color,
    onTagClick: (String) -> Unit,
) {
    // All rendering, including use of the tag callback, is done by LinkedMessageText.
    LinkedMessageText(text, textColor, onTagClick)
}
