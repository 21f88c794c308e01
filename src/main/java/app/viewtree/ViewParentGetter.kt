/*
 * Returns a function that maps a view parent to its own parent.
 */
package app.viewtree

import android.view.ViewParent

internal fun ViewParentGetter(): (ViewParent) -> ViewParent? = { it.parent }
