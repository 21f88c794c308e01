/*
 * Keeps the arguments for ItemComponents.TitledItem, including startTime and endTime, and forwards
 * them unchanged with the composer when invoked. Only flags is altered, by setting its lowest bit
 * before d_2.V.
 */
package app.gallery2

import W.d_2
import W.n_2
import media.ItemComponents
import app.ui.screens.AppColors

class TitledItemLambda(
    val colors: AppColors,
    val icon: v0.d_2,
    val startTime: Long,
    val endTime: Long,
    val title: String,
    val subtitle: String,
    val onClick: Function0<Unit>,
    val flags: Int,
) : Function2<Any?, Any?, Any?> {

    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as n_2
        p2 as Int
        ItemComponents.TitledItem(
            colors,
            icon,
            startTime,
            endTime,
            title,
            subtitle,
            onClick,
            composer,
            d_2.V(flags or 1),
        )
        return Unit
    }
}
