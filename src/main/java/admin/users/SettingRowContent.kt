/*
 * Stores the arguments of one of two setting-row draws and replays it on invoke. A private
 * constructor keeps a caseIndex next to an untyped payload, and the two public constructors fix
 * that pair as either 0 with a modifier or 1 with a click handler.
 */
package admin.users

import app.main.AppUtils

/**
 * Recomposition callback for a setting row, either the plain variant (case 0, with a modifier)
 * or the clickable variant (with a click handler).
 */
public class SettingRowContent private constructor(
    private val caseIndex: Int,
    public val icon: v0.d_2,
    public val backgroundColor: Long,
    public val contentColor: Long,
    public val text: String,
    public val label: String,
    public val changedFlags: Int,
    public val payload: Any
) : Function2<W.n_2, Int, Unit> {

    public constructor(
        modifier: i0.q_2,
        icon: v0.d_2,
        backgroundColor: Long,
        contentColor: Long,
        text: String,
        label: String,
        changedFlags: Int
    ) : this(0, icon, backgroundColor, contentColor, text, label, changedFlags, modifier)

    public constructor(
        icon: v0.d_2,
        backgroundColor: Long,
        contentColor: Long,
        text: String,
        label: String,
        onClick: () -> Unit,
        changedFlags: Int
    ) : this(1, icon, backgroundColor, contentColor, text, label, changedFlags, onClick)

    /**
     * Each cast of payload relies on the pairing set by the public constructors; every caseIndex
     * other than 0 takes the clickable branch.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: W.n_2, changed: Int) {
        // Computed once for both branches from the stored flags with bit 0x1 set; the incoming
        // changed value is not used.
        val resolvedChanged = W.d_2.V(changedFlags or 0x1)
        when (caseIndex) {
            0 -> AppUtils.settingRow(
                modifier = payload as i0.q_2,
                icon = icon,
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                text = text,
                label = label,
                composer = composer,
                changed = resolvedChanged
            )
            else -> AppUtils.settingRowClickable(
                icon = icon,
                backgroundColor = backgroundColor,
                contentColor = contentColor,
                text = text,
                label = label,
                onClick = payload as () -> Unit,
                composer = composer,
                changed = resolvedChanged
            )
        }
    }
}
