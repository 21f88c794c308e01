/*
 * Composable lambda with two modes chosen by constructor. Kind 0 keeps title and subtitle strings
 * and calls CollectionsUtil.TitleWithSubtitle. Kind 1 keeps an onClick and e0.f_2 content and
 * calls Surfaces.ClickableSurface. first and second hold the mode's two objects and are cast back
 * by kind.
 */
package app.ui

import app.components.Surfaces
import app.sections.CollectionsUtil

class TitleSubtitleWrapper : (W.n_2, Int) -> Unit {
    val kind: Int
    val first: Any
    val second: Any
    val changed: Int
    val modifier: i0.q_2
    val changedFlags: Int

    constructor(title: String, subtitle: String, changed: Int, modifier: i0.q_2, changedFlags: Int) {
        kind = 0
        first = title
        second = subtitle
        this.changed = changed
        this.modifier = modifier
        this.changedFlags = changedFlags
    }

    constructor(onClick: () -> Unit, modifier: i0.q_2, content: e0.f_2, changed: Int, changedFlags: Int) {
        kind = 1
        first = onClick
        this.modifier = modifier
        second = content
        this.changed = changed
        this.changedFlags = changedFlags
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: W.n_2, callerChanged: Int) {
        when (kind) {
            0 -> {
                val title = first as String
                val subtitle = second as String
                // Kind 0 takes its flags from changedFlags with bit 1 set and passes changed as an
                // ordinary argument.
                val key = W.d_2.V(changedFlags or 1)
                CollectionsUtil.TitleWithSubtitle(title, subtitle, changed, modifier, composer, key)
            }

            else -> {
                val onClick = first as () -> Unit
                val content = second as e0.f_2
                // Kind 1 swaps the roles: changed with bit 1 set becomes the flags and
                // changedFlags is passed through unchanged.
                val key = W.d_2.V(changed or 1)
                Surfaces.ClickableSurface(onClick, modifier, content, composer, key, changedFlags)
            }
        }
    }
}
