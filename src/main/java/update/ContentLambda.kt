/*
 * Acts as a two-argument function that emits one of three composable layouts, chosen by the
 * constructor that built it. Each constructor records a kind code, the colours, the label and its
 * action; the action is kept untyped and cast back in invoke to the type that kind expects. Kind 0
 * draws a full-width card holding the update content, kind 1 a row with the label after a hash
 * sign and a clear button, and kind 2 a dismiss button. invoke ignores both of its arguments.
 */
package update

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.navigation.SideEffectAction
import app.ui.screens.AppColors
import app.ui.screens.CardShape
import app.ui.screens.ModerationOwner
import app.feed.FeedActionLambda
import kotlin.jvm.functions.Function2

class ContentLambda : Function2<Any?,Any?,Unit> {

    /**
     * Set only by the constructors: 0 for the card, 1 for the label row, 2 for the dismiss button.
     */
    private var kind : Int = 0

    private var colors : AppColors? = null

    /**
     * Typed Any so one field can hold each constructor's action type; invoke casts it according to
     * kind.
     */
    private var onClick : Any? = null

    private var label : String? = null

    constructor(colors : AppColors , label : String ,  onClick: SideEffectAction) {
        kind = 0
        this.colors = colors
        this.label = label
        this.onClick = onClick
    }

    constructor(label: String, colors : AppColors, onClick: ModerationOwner) {
        kind = 1
        this.colors = colors
        this.label = label
        this.onClick = onClick
    }

    constructor(label: String , viewModel: FeedActionLambda , colors : AppColors) {
        kind = 2
        this.onClick = viewModel
        this.label = label
        this.colors = colors
    }

    /**
     * Both arguments are ignored; kind alone picks the layout, and kind 2 draws nothing when the
     * label is empty.
     */
    override fun invoke(p1 : Any? , p2 : Any?) : Unit {

        when(kind){

            0 -> Card(
                modifier = Modifier.fillMaxWidth(),
                shape = CardShape,
                colors = CardDefaults.cardColors(containerColor = colors!!.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
            ) {
                // The card passes the colours, label and original action on to UpdateCardContent
                // unchanged.
                UpdateCardContent(colors!! , label!! , onClick as SideEffectAction)
            }

            1 -> Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight makes the label fill the row, pushing the 28 dp clear button to the
                // end.
                Text(
                    text = "#" + label,
                    modifier = Modifier.weight(1f),
                    color = colors!!.accent,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The stored action is used directly as the click handler by casting it to a
                // no-argument function.
                IconButton(onClick = onClick as () -> Unit, modifier = Modifier.size(28.dp)) {
                    TagClearIcon(colors!!)
                }
            }

            else -> if(label!!.length > 0) IconButton(onClick = onClick as () -> Unit) {
                DismissIcon(colors!!)
            }
        }
    }
}
