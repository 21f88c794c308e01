/*
 * Holds the arguments for one of two composable calls and replays them when invoked with a
 * composer and an Int. The first constructor sets kind 0 and routes to
 * CaptionComponents.CaptionBar. The second sets kind 1 and routes to
 * PickerComponents.PickerDialog. The untyped fields serve both shapes, so invoke casts them back
 * according to kind.
 */
package app.gallery2

import W.d_2
import W.n_2
import i0.q_2
import media.CaptionComponents
import picker.PickerComponents
import app.ui.screens.AppColors

class DialogContentLambda : Function2<Any?, Any?, Any?> {
    val kind: Int
    /**
     * The meaning of primary, secondary and content depends on kind. For 0 they hold colors,
     * caption and onCaptionChange. For 1 they hold modifier, secondAction and an e0.f_2.
     */
    val primary: Any?
    val secondary: Any?
    val content: Function<*>
    val number: Int
    val action: Function0<Unit>
    val flags: Int

    constructor(
        colors: AppColors,
        caption: String,
        onCaptionChange: Function1<String, Unit>,
        number: Int,
        onSend: Function0<Unit>,
        flags: Int,
    ) {
        kind = 0
        primary = colors
        secondary = caption
        content = onCaptionChange
        this.number = number
        action = onSend
        this.flags = flags
    }

    constructor(
        modifier: q_2,
        action: Function0<Unit>,
        secondAction: Function0<Unit>,
        content: e0.f_2,
        number: Int,
        flags: Int,
    ) {
        kind = 1
        primary = modifier
        this.action = action
        secondary = secondAction
        this.content = content
        this.number = number
        this.flags = flags
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as n_2
        // The second argument is only cast, so a non-Int value throws ClassCastException before
        // either call runs.
        p2 as Int
        when (kind) {
            0 -> {
                CaptionComponents.CaptionBar(
                    primary as AppColors,
                    secondary as String,
                    content as Function1<String, Unit>,
                    number,
                    action,
                    composer,
                    d_2.V(flags or 1),
                )
                return Unit
            }

            else -> {
                // This branch reverses the kind 0 roles: number goes through d_2.V with its lowest
                // bit set, so 4 becomes 5, and flags passes unchanged.
                PickerComponents.PickerDialog(
                    primary as q_2,
                    action,
                    secondary as Function0<Unit>,
                    content as e0.f_2,
                    composer,
                    d_2.V(number or 1),
                    flags,
                )
                return Unit
            }
        }
    }
}
