/*
 * Builds a channel-forwarding picker from the colors, channels and two callbacks it holds. In mode
 * 0, invoke emits the picker directly. In any other mode it emits a wrapper around a fresh mode-0
 * instance, so nesting stops after one level. The picker is a column holding a title, a spacer,
 * the channel rows or an empty-state text, another spacer, and a row with the cancel text. The
 * column, each channel row and the button row are all set up by the same sequence of composer
 * calls; only the policy, the modifier and the hash captured beforehand differ.
 */
package app.chat.messages

import app.chat.ChatRoomAction
import app.chat.ChatRoomActions
import app.chat.ui3.ChannelClickAction
import app.ui.content.ClickCallbackRunner
import app.ui.screens.AppColors
import com.midedor.shared.domain.model.Channel

/**
 * Общее содержимое списка каналов: заголовок, список каналов, кнопка отмены.
 * При mode 0 рисуется само содержимое, иначе — карточка с этим содержимым.
 */
class ChannelListContent(val colors: AppColors, val channels: List<Channel>, val onChannelClick: ChatRoomActions, val onCancel: ChatRoomAction, val mode: Int) : (W.n_2, Int) -> Unit {
    override fun invoke(composer: W.n_2, changed: Int) {
        when (mode) {
            0 -> {
                // When changed masked by 0xb equals 2 and E() on the composer returns true, only
                // T() runs and nothing below is emitted.
                if ((changed and 0xb) == 2 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    val modifierCompanion = i0.n_2.b
                    val columnModifier = androidx.compose.foundation.layout.a_2.k(modifierCompanion, 20f)
                    val columnPolicy = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
                    val composerImpl = composer as W.s
                    val columnHash = composerImpl.P
                    val columnLocals = composerImpl.n()
                    val columnMaterialized = i0.a_2.d(composer, columnModifier)
                    val columnFactory = G0.j.b
                    // hasApplier is computed once and reused by all three layout blocks; if the
                    // composer's a is not a W.e_2, W.d_2.E() is called before each block.
                    val hasApplier = composerImpl.a is W.e_2
                    if (!hasApplier) {
                        W.d_2.E()
                    }
                    composerImpl.d0()
                    if (composerImpl.O) {
                        composerImpl.m(columnFactory)
                    } else {
                        composerImpl.m0()
                    }
                    W.d_2.R(composer, columnPolicy, G0.j.f)
                    W.d_2.R(composer, columnLocals, G0.j.e)
                    val setColumnHash = G0.j.g
                    // The hash read from P before the block is written through c.b_2.v with G0.j.g
                    // whenever O is true or O() no longer matches it.
                    if (composerImpl.O || composerImpl.O() != columnHash) {
                        c.b_2.v(columnHash, composerImpl, columnHash, setColumnHash)
                    }
                    W.d_2.R(composer, columnMaterialized, G0.j.d)
                    val titleSize = a7.l_2.E(17)
                    val titleWeight = U0.k_2.s
                    S.a3_2.b("Переслать в канал", null, colors.g, titleSize, null, titleWeight, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199686, 0, 131026)
                    // 12f serves twice: as the spacer height after the title, and as the
                    // horizontal padding of every channel row and of the cancel text.
                    val horizontalPadding = 12f
                    C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, horizontalPadding))
                    // The empty text appears only when channels itself is empty. A non-empty list
                    // in which no channel has allowText produces neither rows nor the empty text.
                    if (channels.isEmpty()) {
                        // The two branches open Z with different constants, and each ends with its
                        // own q(false).
                        composerImpl.Z(583578941)
                        val emptySize = a7.l_2.E(13)
                        S.a3_2.b("Нет доступных каналов", null, colors.h, emptySize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058)
                        composerImpl.q(false)
                    } else {
                        composerImpl.Z(583830847)
                        for (channel in channels) {
                            // Channels without allowText are skipped, so there can be fewer rows
                            // than channels: 5 channels with 2 allowing text give 2 rows.
                            if (channel.permissions.allowText) {
                                val rowWidth = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0f)
                                val rowPadding = 10f
                                // Each row's click is a ChannelClickAction bound to its own
                                // channel and onChannelClick with argument 2. 10f is both the
                                // corner size passed to I.e_2.b for clipping and the vertical
                                // padding.
                                val rowModifier = androidx.compose.foundation.layout.a_2.l(androidx.compose.foundation.a_2.f(y0.c_2.r(rowWidth, I.e_2.b(rowPadding)), false, null, ChannelClickAction(onChannelClick, channel, 2), 7), horizontalPadding, rowPadding)
                                val rowAlignment = i0.b_2.k
                                val rowPolicy = C.x0_2.b(C.j.a, rowAlignment, composer, 48)
                                val rowHash = composerImpl.P
                                val rowLocals = composerImpl.n()
                                val rowMaterialized = i0.a_2.d(composer, rowModifier)
                                val rowFactory = G0.j.b
                                if (!hasApplier) {
                                    W.d_2.E()
                                }
                                composerImpl.d0()
                                if (composerImpl.O) {
                                    composerImpl.m(rowFactory)
                                } else {
                                    composerImpl.m0()
                                }
                                W.d_2.R(composer, rowPolicy, G0.j.f)
                                W.d_2.R(composer, rowLocals, G0.j.e)
                                val setRowHash = G0.j.g
                                if (composerImpl.O || composerImpl.O() != rowHash) {
                                    c.b_2.v(rowHash, composerImpl, rowHash, setRowHash)
                                }
                                W.d_2.R(composer, rowMaterialized, G0.j.d)
                                val name = channel.name
                                val nameSize = a7.l_2.E(15)
                                S.a3_2.b(name, C.A0_2.a(), colors.g, nameSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131056)
                                val arrowSize = a7.l_2.E(14)
                                S.a3_2.b("→", null, colors.h, arrowSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058)
                                // q(true) is called once per emitted row and pairs with that row's
                                // d0(); a skipped channel calls neither.
                                composerImpl.q(true)
                            }
                        }
                        composerImpl.q(false)
                    }
                    // 8f is reused for the spacer before the buttons, the cancel text's corner
                    // size and its vertical padding.
                    val verticalPadding = 8f
                    C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifierCompanion, verticalPadding))
                    val buttonsArrangement = C.j.b
                    val buttonsModifier = androidx.compose.foundation.layout.d_2.c(modifierCompanion, 1.0f)
                    val buttonsPolicy = C.x0_2.b(buttonsArrangement, i0.b_2.j, composer, 6)
                    val buttonsHash = composerImpl.P
                    val buttonsLocals = composerImpl.n()
                    val buttonsMaterialized = i0.a_2.d(composer, buttonsModifier)
                    val buttonsFactory = G0.j.b
                    if (!hasApplier) {
                        W.d_2.E()
                    }
                    composerImpl.d0()
                    if (composerImpl.O) {
                        composerImpl.m(buttonsFactory)
                    } else {
                        composerImpl.m0()
                    }
                    W.d_2.R(composer, buttonsPolicy, G0.j.f)
                    W.d_2.R(composer, buttonsLocals, G0.j.e)
                    val setButtonsHash = G0.j.g
                    if (composerImpl.O || composerImpl.O() != buttonsHash) {
                        c.b_2.v(buttonsHash, composerImpl, buttonsHash, setButtonsHash)
                    }
                    W.d_2.R(composer, buttonsMaterialized, G0.j.d)
                    val cancelSize = a7.l_2.E(14)
                    val cancelClip = y0.c_2.r(modifierCompanion, I.e_2.b(verticalPadding))
                    // Обработчик отмены запоминается, пока не сменится onCancel
                    composerImpl.Z(446064152)
                    val cancelAction = onCancel
                    val cancelChanged = composerImpl.g(cancelAction)
                    var cancelClick = composerImpl.O()
                    // The callback is also rebuilt when the stored O() equals W.m_2.a, so that
                    // value never reaches the cast below.
                    if (cancelChanged || cancelClick == W.m_2.a) {
                        cancelClick = ClickCallbackRunner(7, cancelAction)
                        composerImpl.j0(cancelClick)
                    }
                    val onCancelClick = cancelClick as () -> Unit
                    composerImpl.q(false)
                    S.a3_2.b("Отмена", androidx.compose.foundation.layout.a_2.l(androidx.compose.foundation.a_2.f(cancelClip, false, null, onCancelClick, 7), horizontalPadding, verticalPadding), colors.h, cancelSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131056)
                    // These two q(true) calls pair with the d0() of the button row and then of the
                    // outer column.
                    composerImpl.q(true)
                    composerImpl.q(true)
                }
            }
            else -> {
                if ((changed and 0xb) == 2 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    // The wrapper uses corner size 16f, colors.e, and a full-width modifier to
                    // which a_2.k adds 24f.
                    val shape = I.e_2.b(16f)
                    val containerColor = colors.e
                    val surfaceModifier = androidx.compose.foundation.layout.a_2.k(androidx.compose.foundation.layout.d_2.c(i0.n_2.b, 1.0f), 24f)
                    // The inner content is a new ChannelListContent in mode 0 with the same
                    // colors, channels and callbacks, passed through e0.g_2.c with 1210408446.
                    S.I2_2.a(surfaceModifier, shape, containerColor, 0L, 0.0f, 0.0f, null, e0.g_2.c(1210408446, ChannelListContent(colors, channels, onChannelClick, onCancel, 0), composer), composer, 12582918, 120)
                }
            }
        }
    }
}
