/*
 * Draws the name editor's save button, which hands currentText to onSave through a
 * StringCallbackInvoker when clicked. It is enabled only while saving is true, readOnly is false
 * and the trimmed text differs from initialText, and the same flags pick its label and color.
 */
package app.offlinecache.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.ui.content.StringCallbackInvoker
import app.ui.handlers.CaseDispatchFunction
import app.ui.screens.AppColors

@Composable
fun SaveButtonContent(
    saving: Boolean,
    readOnly: Boolean,
    initialText: String,
    currentText: String,
    onSave: CaseDispatchFunction,
    theme: AppColors
) {
    TextButton(
        onClick = remember(onSave, currentText) {
            // Rebuilt only when onSave or currentText changes. It receives the edited text.
            StringCallbackInvoker(1, currentText, onSave)
        },
        modifier = Modifier.testTag("profile.editName.save"),
        enabled = saving && !readOnly && initialText != currentText.trim(),
        content = {
            val isUnchanged = initialText == currentText.trim()
            val bodyTextContent = if (readOnly) {
                "Сохранение..."
            } else {
                "Сохранить"
            }
            val color = if (saving && !readOnly) {
                if (isUnchanged) theme.primary else theme.error
            } else {
                theme.primary
            }

            Text(
                text = bodyTextContent,
                color = color
            )
        }
    )
}
