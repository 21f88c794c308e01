/*
 * Supplies fixed content for scoped composable slots such as button bodies, drawing one of twelve
 * numbered layouts or a default chosen by kind and colored from the captured AppColors. Most kinds
 * draw a single fixed text label. Kind 5 builds a centered loading spinner by driving the
 * composer's node API directly, and kind 9 adds a spacer after its heading. Every branch first
 * applies the same skip test, so an unforced call with unchanged inputs does no work.
 */
package app.ui.content

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Typography
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.InternalComposeApi
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.common.KeyHashUpdater
import app.state.ComposeUtils
import app.ui.modifier.ModifierMaterializer
import app.ui.screens.AppColors
import app.ui.screens.BoxPolicies
import app.ui.screens.SpacerComponents
import app.ui.screens.TextComponents
import app.ui.theme.ProgressComponents
import app.ui.theme.ThemeLocal
import kotlin.jvm.functions.Function3

/**
 * Content lambdas for text buttons and a few other small scoped composables.
 */
class TextButtonLambda(
    private val colors: AppColors,
    private val kind: Int
) : Function3<Any, Composer, Int, Unit> {

    // Each branch skips when its inputs are unchanged and the composer allows skipping.
    @OptIn(InternalComposeApi::class)
    override fun invoke(
        scope: Any,
        composer: Composer,
        changedFlags: Int
    ) {
        when (kind) {
            0 -> {
                // Masks bits 0, 4 and 6 of the incoming flags. For example, 16 masks to 16 and
                // skips when the composer is skipping, while 17 keeps the force bit, masks to 17
                // and always draws.
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The changed constant passed to the callee is fixed for each branch and is
                    // not derived from changedFlags.
                    TextComponents.Text("Понятно", color = colors.primary, composer = composer, changed = 6)
                }
            }
            1 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Unlike branch 0, this sets a font size and passes a different changed
                    // constant.
                    TextComponents.Text("Разблокировать", color = colors.primary, fontSize = 13.sp, composer = composer, changed = 3078)
                }
            }
            2 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    TextComponents.Text("Повторить", color = colors.primary, composer = composer, changed = 6)
                }
            }
            3 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    TextComponents.Text("Сохранить", color = colors.primary, composer = composer, changed = 6)
                }
            }
            4 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    TextComponents.Text("Закрыть", color = colors.primary, composer = composer, changed = 6)
                }
            }
            5 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Inlined Box layout holding a centered progress indicator.
                    val boxModifier = Modifier.fillMaxWidth(1.0f).padding(vertical = 16.dp)
                    // The measure policy, key hash, locals and materialized modifier are all read
                    // before the node is opened, because the setters below write them into it.
                    val measurePolicy = BoxPolicies.measurePolicy(Alignment.Center, false)
                    val compositeKeyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = ModifierMaterializer.materialize(composer, boxModifier)
                    val factory = ComposeUiNode.Constructor
                    if (composer.applier !is Applier<*>) {
                        ComposeUtils.invalidApplier()
                    }
                    // Opens a reusable node: during first composition a new UI node is created
                    // from the factory, and on later passes the existing node is reused.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(factory)
                    } else {
                        composer.useNode()
                    }
                    // These setters write into the current node, so they must run after the node
                    // is started and before endNode. The order here is measure policy, locals, key
                    // hash, then modifier.
                    ComposeUtils.set(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                    ComposeUtils.set(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only when inserting or when the remembered value
                    // differs from the current hash, so recompositions with the same hash skip the
                    // write.
                    if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                        KeyHashUpdater.update(compositeKeyHash, composer, compositeKeyHash, setKeyHash)
                    }
                    ComposeUtils.set(composer, materialized, ComposeUiNode.SetModifier)
                    // The indicator is emitted as the box's only child, after the node's setters
                    // and before endNode.
                    ProgressComponents.CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = colors.primary,
                        strokeWidth = 2.dp,
                        composer = composer,
                        changed = 390
                    )
                    // Closes the node opened by startReusableNode; without this call the
                    // composer's node groups would be left unbalanced.
                    composer.endNode()
                }
            }
            6 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val color = colors.primary
                    // Reads the typography composition local through the composer and uses its
                    // bodyMedium style, so this label follows the theme, while branch 2 with the
                    // same text passes no style.
                    val typographyLocal = ThemeLocal.typography
                    TextComponents.Text(
                        "Повторить",
                        color = color,
                        style = (composer.consume(typographyLocal) as Typography).bodyMedium,
                        composer = composer,
                        changed = 6
                    )
                }
            }
            7 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Uses the secondary color and a 14 sp size, unlike the primary-colored
                    // confirmation labels.
                    TextComponents.Text("Позже", color = colors.secondary, fontSize = 14.sp, composer = composer, changed = 3078)
                }
            }
            8 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Bold at 14 sp, like branch 9, and both branches pass the same changed
                    // constant.
                    TextComponents.Text("Перейти к ленте по тегу #отзывы →", color = colors.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold, composer = composer, changed = 199686)
                }
            }
            9 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    TextComponents.Text("Комментарии", color = colors.tertiary, fontSize = 14.sp, fontWeight = FontWeight.Bold, composer = composer, changed = 199686)
                    // The 14 dp spacer is emitted after the heading in the caller's scope.
                    SpacerComponents.Spacer(composer = composer, modifier = Modifier.height(14.dp))
                }
            }
            10 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    TextComponents.Text("Отмена", color = colors.secondary, composer = composer, changed = 6)
                }
            }
            11 -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // This is the only branch that uses the extra color.
                    TextComponents.Text("Выйти", color = colors.extra, composer = composer, changed = 6)
                }
            }
            else -> {
                if ((changedFlags and 0x51) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Default for any kind above 11; it draws the same label and color as kind 10.
                    TextComponents.Text("Отмена", color = colors.secondary, composer = composer, changed = 6)
                }
            }
        }
    }
}
