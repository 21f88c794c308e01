/*
 * Semantics block that sets a11yLabel on the receiver after N0.r.f with 0. It adds N0.p_2.j when
 * the node is not clickable or is a heading, and N0.p_2.k only for headings.
 */
package app.ui

class AccessibilityLabelSemantics(
    val a11yLabel: String,
    val clickable: Boolean,
    val heading: Boolean
) : (N0.t_2) -> Unit {
    override fun invoke(semantics: N0.t_2) {
        val a11yLabel = this.a11yLabel
        val heading = this.heading

        N0.r.f(semantics, 0)
        N0.r.d(semantics, a11yLabel)

        // Example: clickable true with heading false skips both blocks, while clickable true with
        // heading true runs both.
        if (!clickable || heading) {
            (semantics as N0.j).d(N0.p_2.j, Unit)
        }

        if (heading) {
            N0.p_2.k.a(semantics, N0.e_2())
        }
    }
}
