/*
 * Draws one fixed piece of a lazy list, chosen by kind at construction. The pieces are spacers of
 * 16, 18 or 32dp, a consultation button label, three section headers each followed by a 12dp gap,
 * or a loading indicator. The companion keeps one prebuilt instance per kind, ten in all, for
 * callers to pass around.
 */
package app.feed

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.ui3.LoadingIndicator

/**
 * Content of single lazy list items and of the consultation button;
 * [kind] selects which one is drawn.
 */
internal class ItemSlotLambda(private val kind: Int) {
    @Composable
    operator fun invoke(scope: Any) {
        // Kinds 3, 5 and 7 draw the same 18dp spacer. Any value outside 0 to 8, such as the 9 of
        // spacer32Item, gets the 32dp spacer.
        when (kind) {
            0 -> Spacer(Modifier.height(16.dp))
            1 -> Text("Записаться на консультацию", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            2 -> { HighlightedLine("РЕГАЛИИ"); Spacer(Modifier.height(12.dp)) }
            3 -> Spacer(Modifier.height(18.dp))
            4 -> { HighlightedLine("КАК Я РАБОТАЮ"); Spacer(Modifier.height(12.dp)) }
            5 -> Spacer(Modifier.height(18.dp))
            // Only this header passes true as the second argument to HighlightedLine.
            6 -> { HighlightedLine("ЧТО Я НЕ ДЕЛАЮ", true); Spacer(Modifier.height(12.dp)) }
            7 -> Spacer(Modifier.height(18.dp))
            8 -> LoadingIndicator()
            else -> Spacer(Modifier.height(32.dp))
        }
    }

    companion object {
        @JvmField val spacer16Item = ItemSlotLambda(0)
        @JvmField val consultButtonItem = ItemSlotLambda(1)
        @JvmField val credentialsHeaderItem = ItemSlotLambda(2)
        @JvmField val spacer18Item = ItemSlotLambda(3)
        @JvmField val howIWorkHeaderItem = ItemSlotLambda(4)
        @JvmField val spacer18bItem = ItemSlotLambda(5)
        @JvmField val antiPrinciplesHeaderItem = ItemSlotLambda(6)
        @JvmField val spacer18cItem = ItemSlotLambda(7)
        @JvmField val closingItem = ItemSlotLambda(8)
        @JvmField val spacer32Item = ItemSlotLambda(9)
    }
}
