/*
 * Passes fileName, textSize and bold unchanged to FileNameLabel.
 */
package app.media.ui

import androidx.compose.runtime.Composable
import files.FileNameLabel

@Composable
fun FileNameText(fileName: String, textSize: Long, bold: Boolean) {
    FileNameLabel(fileName, textSize, bold)
}
