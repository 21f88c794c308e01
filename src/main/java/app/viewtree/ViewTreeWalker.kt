package app.viewtree

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants
import kotlin.sequences.SequenceScope

internal class ViewTreeWalker(private val view: View) {
    /** Yields the view itself, then the views below it when it is a group. */
    suspend fun SequenceScope<View>.walk() {
        yield(view)
        if (view is ViewGroup) {
            // Every view below it, depth first: children, grandchildren and deeper.
            yieldAll(view.descendants)
        }
    }
}
