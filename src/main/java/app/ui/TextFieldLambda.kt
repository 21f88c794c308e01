/*
 * Holds every argument of one AppTextField call so that the call can be repeated later with a new
 * composer.
 */
package app.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import app.chat.ui.AppTextField

// Re-invokes AppTextField with the captured arguments when its scope recomposes.
class TextFieldLambda(
  private val value: String,
  private val onValueChange: (String) -> Unit,
  private val modifier: Modifier?,
  private val label: String?,
  private val placeholder: String?,
  private val enabled: Boolean,
  private val options: J.b0_2?,
  private val leadingIcon: String?,
  private val trailingIcon: String?,
  private val changedFlags: Int,
  private val defaultFlags: Int,
) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int): Unit {
    // The flags come from the captured changedFlags with bit 0 set, not from the changed
    // parameter, and defaultFlags is passed on unchanged.
    val flags = W.d_2.V(changedFlags or 1)
    AppTextField(
      value, onValueChange, modifier, label, placeholder, enabled, options, leadingIcon, trailingIcon,
      composer, flags, defaultFlags
    )
  }
}
