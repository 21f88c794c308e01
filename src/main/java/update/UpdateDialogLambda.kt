/*
 * Acts as a three-argument function whose kind picks either the body of an update-available dialog
 * or a list of dropdown menu items; its own arguments are ignored. The constructor values are
 * untyped and read differently by kind. For kind 0, info holds the colours, onUpdate the update
 * click and onLater the later click. For other kinds, info is a list of key and label pairs,
 * onUpdate takes the chosen key and onLater is the menu's expanded flag.
 */
package update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.screens.AppColors
import kotlin.jvm.functions.Function3

class UpdateDialogLambda(

    private val info: Any,

    private val version: String,

    private val onUpdate: Function<*>,

    private val onLater: Any,

    private val kind: Int

) : Function3<Any?,Any?,Any?,Unit> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?) : Unit {

        when(kind){

            // Dialog body: title, description, the version line, a full-width primary button, then
            // a right-aligned text button.
            0 -> {
                val colors = info as AppColors
                Column(Modifier.padding(24.dp)) {
                    Text(text = "Доступно обновление", color = colors.title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Вышла новая версия приложения. Рекомендуем обновиться для получения улучшений и исправлений.",
                        color = colors.body, fontSize = 14.sp, lineHeight = 20.sp)
                    Spacer(Modifier.height(8.dp))
                    // version is shown verbatim after the label; nothing here checks its format.
                    Text(text = "Версия: $version", color = colors.body, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(24.dp))
                    // The test tags give UI tests a stable handle on both buttons.
                    PrimaryButton("Обновить", onUpdate as () -> Unit, Modifier.fillMaxWidth().testTag("update_available_popup_update"))
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth()) {
                        // pushes the button to the end of the row
                        Spacer(Modifier.weight(1f))
                        TextButton(onClick = onLater as () -> Unit, modifier = Modifier.testTag("update_available_popup_later")) {
                            Text(text = "Позже")
                        }
                        // A 4 dp gap keeps the later button from touching the row's end edge.
                        Spacer(Modifier.width(4.dp))
                    }
                }
            }
            else -> {
                val onSelect = onUpdate as (String) -> Unit
                // Each item shows its label, and its click passes the item's key to onSelect
                // before setting the expanded flag to false, which closes the menu; an empty list
                // emits no items.
                val expanded = onLater as MutableState<Boolean>
                (info as List<Pair<String,String>>).forEach { (key, label) ->
                    DropdownMenuItem(
                        text = { Text(text = label) },
                        onClick = {
                            onSelect(key)
                            expanded.value = false
                        }
                    )
                }
            }
        }

    }
}
