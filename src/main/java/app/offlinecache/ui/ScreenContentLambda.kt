/*
 * Renders one of eleven Compose screen fragments from a single Function3 object. The constructor
 * stores a kind number and three untyped slots, and invoke casts those slots to the types the
 * chosen kind expects. The same slot can therefore hold colors in one kind and a view model, state
 * holder or function in another. Each branch reads its arguments as scope, composer and changed
 * flags, may skip emitting content depending on those flags and the composer, and then builds
 * nested rows, columns and boxes through one repeated node-setup sequence. Kinds 6 and 8 delegate
 * to offlineBanner and postCard. Every other kind is written inline, and any kind outside 0 to 9
 * falls through to the notification switch row.
 */
@file:Suppress("UNCHECKED_CAST")

package app.offlinecache.ui

import C.A0_2
import C.W_2
import C.s0_2
import C.x0_2
import S.I0
import S.a3_2
import S.f1_2
import S.g2_2
import S.h3_2
import S.i3_2
import W.a1_2
import W.e0_2
import app.api.RetryLoadAction
import app.chat.BlockedListMode
import app.chat.BlockedUsersState
import app.chat.BlockedUsersViewModel
import app.chat.CallController
import app.chat.CallUiState
import app.chat.FeedViewModel
import app.chat.FilterOption
import app.chat.FilterState
import app.chat.ModerationState
import app.chat.ModerationViewModel
import app.chat.NotificationSettingsUiState
import app.chat.NotificationSettingsViewModel
import app.chat.compose.ChipViews
import app.chat.ui3.CallViews
import app.chat.ui3.ChipClickLambda
import app.chat.ui3.ChipSection
import app.chat.ui3.SettingsRows
import app.connection.ConnectionManager
import app.feed.FeedPostItem
import app.notifications.PushToggleAction
import app.ui.banner.BannerIcons
import app.ui.chat.MediaTypes
import app.ui.components.PrimaryButtons
import app.ui.components.ResetButtonContent
import app.ui.content.RetryButtonContent
import app.ui.content.StateUpdateAction
import app.ui.handlers.ListContentLambda
import app.ui.screens.AppColors
import app.ui.theme.Palette
import app.ui.widgets.AvatarSize
import app.ui.widgets.AvatarViews
import coil.compose.SingletonAsyncImageKt
import com.midedor.shared.domain.model.NotificationSettings
import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.CoroutineScope

/**
 * Composable lambda bodies shared by several screens; [kind] selects which body runs.
 */
class ScreenContentLambda : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Selects the invoke branch. Values 0 to 9 each have their own body, and every other value,
     * including negatives, runs the notification settings row in the else branch, so a mistyped
     * kind fails silently into that row or into a ClassCastException there.
     */
    @JvmField
    val kind: Int

    /**
     * Holds AppColors for kinds 0, 1, 2, 7, 8 and 9. It holds the version text for kind 3, a
     * CallController for kind 4, a Function1 for kind 5, a ConnectionManager for kind 6 and a
     * NotificationSettingsUiState for the else branch. A mismatch between kind and contents shows
     * up only when invoke runs, as a ClassCastException at the branch's cast.
     */
    @JvmField
    val payload: Any?

    @JvmField
    val data: Any?

    @JvmField
    val callback: Any?

    constructor(colors: AppColors, data: Any?, callback: Any?, kind: Int) {
        // This overload places colors in payload, so it suits the kinds that read payload as
        // AppColors. Because its first parameter is more specific than the other overload's, any
        // call whose first argument is an AppColors picks this constructor and stores that object
        // in payload, not in data.
        this.kind = kind
        // payload is the only slot whose static type is narrowed by a constructor; data and
        // callback stay Any? and are cast later by each branch of invoke.
        this.payload = colors
        this.data = data
        this.callback = callback
    }

    /**
     * This untyped overload takes data first. It is the only way to put a non-AppColors object in
     * payload, which kinds 3, 4, 5, 6 and the else branch need. Passing an AppColors as its first
     * argument still resolves to the other constructor and swaps the slots.
     */
    constructor(data: Any?, payload: Any?, callback: Any?, kind: Int) {
        this.kind = kind
        this.data = data
        this.payload = payload
        this.callback = callback
    }

    /**
     * Kind 6 body. It never takes an early-skip path, because the changed number is converted and
     * then dropped. It draws a full-width bar with a cached icon, a column of two fixed texts and
     * a reset button whose enabled state follows the Boolean held in data.
     */
    private fun offlineBanner(scope: Any?, composerArg: Any?, changedArg: Any?) {
        // The scope cast only checks the type; the scope is not used afterwards, and a wrong type
        // throws ClassCastException before anything is emitted.
        scope as v.p_2
        val composer = composerArg as W.n_2
        (changedArg as Number).toInt()
        val modifier = i0.n_2.b
        val fullWidth = androidx.compose.foundation.layout.d_2.c(modifier, 1.0f)
        // corner (8) feeds both shape arguments below and is reused as the width of the spacers on
        // either side of the text column at 170 and 203, so changing it changes both the rounding
        // and that spacing.
        val corner = 8f
        // The modifier chain is built inside-out: full width, then m0.j.s with 2 and the shape,
        // then the Palette.offlineBanner color at 0.92 alpha with the same shape, then a_2.l with
        // 14 and 7 applied outermost.
        val bannerModifier = androidx.compose.foundation.layout.a_2.l(
            androidx.compose.foundation.a_2.b(
                m0.j.s(fullWidth, 2f, I.e_2.d(0.0f, 0.0f, corner, corner, 3)),
                p0.t_2.c(Palette.offlineBanner, 0.92f),
                I.e_2.d(0.0f, 0.0f, corner, corner, 3)
            ), 14f, 7f
        )
        val centerVertically = i0.b_2.k
        // The row uses C.j.a with vertical centering; the row, its locals and its materialized
        // modifier are all read before d0() so they can be set on the node below.
        val row = x0_2.b(C.j.a, centerVertically, composer, 54)
        val composerImpl = composer as W.s
        val rowKey = composerImpl.P
        val rowLocals = composerImpl.n()
        val rowMaterialized = i0.a_2.d(composer, bannerModifier)
        val nodeFactory = G0.j.b
        // hasApplier is computed once and reused for the nested column at 176. If composerImpl.a
        // is not a W.e_2, W.d_2.E() runs and a NullPointerException is thrown, so no node is
        // started.
        val hasApplier = composerImpl.a is W.e_2
        if (!hasApplier) {
            W.d_2.E()
            throw NullPointerException()
        }
        // Every row, column and box in this class repeats this setup. It calls d0(), then
        // m(nodeFactory) when O is true or m0() otherwise, then sets the measure policy, the
        // locals, the key and the materialized modifier through W.d_2.R in that order.
        composerImpl.d0()
        if (composerImpl.O) {
            composerImpl.m(nodeFactory)
        } else {
            composerImpl.m0()
        }
        val setMeasurePolicy = G0.j.f
        W.d_2.R(composer, row, setMeasurePolicy)
        val setLocals = G0.j.e
        W.d_2.R(composer, rowLocals, setLocals)
        val setKey = G0.j.g
        // The key setter runs only when O is true or when O() differs from the P value captured at
        // 102 before d0(); in every other case the stored key is left alone.
        if (composerImpl.O || composerImpl.O() != rowKey) {
            c.b_2.v(rowKey, composerImpl, rowKey, setKey)
        }
        val setModifier = G0.j.d
        W.d_2.R(composer, rowMaterialized, setModifier)
        // Icon vector is built once and cached
        var wifiOff = a.a_2.u
        // The cached vector lives in the static field a.a_2.u, so edits to the path below take
        // effect only in a process that has not yet filled that field.
        if (wifiOff == null) {
            val builder = v0.c_2("Filled.WifiOff", false)
            val fillType = v0.z_2.a
            val fill = p0.U_2(p0.t_2.b)
            val path = A0.n_2.c(22.99f, 9.0f)
            path.g(19.15f, 5.16f, 13.8f, 3.76f, 8.84f, 4.78f)
            path.m(2.52f, 2.52f)
            path.h(3.47f, -0.17f, 6.99f, 1.05f, 9.63f, 3.7f)
            path.m(2.0f, -2.0f)
            path.f()
            path.n(18.99f, 13.0f)
            path.h(-1.29f, -1.29f, -2.84f, -2.13f, -4.49f, -2.56f)
            path.m(3.53f, 3.53f)
            path.m(0.96f, -0.97f)
            path.f()
            path.n(2.0f, 3.05f)
            path.l(5.07f, 6.1f)
            path.g(3.6f, 6.82f, 2.22f, 7.78f, 1.0f, 9.0f)
            path.m(1.99f, 2.0f)
            path.h(1.24f, -1.24f, 2.67f, -2.16f, 4.2f, -2.77f)
            path.m(2.24f, 2.24f)
            path.g(7.81f, 10.89f, 6.27f, 11.73f, 5.0f, 13.0f)
            path.r(0.01f)
            path.l(6.99f, 15.0f)
            path.h(1.36f, -1.36f, 3.14f, -2.04f, 4.92f, -2.06f)
            path.l(18.98f, 20.0f)
            path.m(1.27f, -1.26f)
            path.l(3.29f, 1.79f)
            path.l(2.0f, 3.05f)
            path.f()
            path.n(9.0f, 17.0f)
            path.m(3.0f, 3.0f)
            path.m(3.0f, -3.0f)
            path.h(-1.65f, -1.66f, -4.34f, -1.66f, -6.0f, 0.0f)
            path.f()
            // The path data collected in path.o is added with the fill made from p0.t_2.b;
            // builder.b() produces the vector that is both stored in the cache field and used on
            // this pass.
            v0.c_2.a(builder, path.o, 0, fill)
            wifiOff = builder.b()
            a.a_2.u = wifiOff
        }
        val white = p0.t_2.c
        // The icon has no content description and is sized 16 with tint white. The first text
        // reuses the same white, and the second text uses it at 0.9 alpha.
        I0.b(wifiOff, null, androidx.compose.foundation.layout.d_2.k(modifier, 16f), white, composer, 3504, 0)
        C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(corner))
        // The text column gets its modifier from A0_2.a() rather than from the base modifier,
        // unlike the other children of this row.
        val weightModifier = A0_2.a()
        val column = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
        val columnKey = composerImpl.P
        val columnLocals = composerImpl.n()
        val columnMaterialized = i0.a_2.d(composer, weightModifier)
        // This re-check uses the hasApplier value from 106 rather than reading composerImpl.a
        // again; the column setup after it mirrors the row setup above.
        if (!hasApplier) {
            W.d_2.E()
            throw NullPointerException()
        }
        composerImpl.d0()
        if (composerImpl.O) {
            composerImpl.m(nodeFactory)
        } else {
            composerImpl.m0()
        }
        W.d_2.R(composer, column, setMeasurePolicy)
        W.d_2.R(composer, columnLocals, setLocals)
        if (composerImpl.O || composerImpl.O() != columnKey) {
            c.b_2.v(columnKey, composerImpl, columnKey, setKey)
        }
        W.d_2.R(composer, columnMaterialized, setModifier)
        // Both texts are fixed strings. The first uses size 12 with U0.k_2.s, and the second uses
        // size 11 with U0.k_2.q.
        a3_2.b(
            "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u0441\u0435\u0440\u0432\u0435\u0440\u043e\u043c",
            null, white, a7.l_2.E(12), null, U0.k_2.s, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
            200070, 0, 131026
        )
        a3_2.b(
            "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u0430 \u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u043a\u0430 \u0441\u0435\u0442\u0438. \u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u044f\u0442\u0441\u044f \u043f\u0440\u0438 \u0432\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0438.",
            null, p0.t_2.c(white, 0.9f), a7.l_2.E(11), null, U0.k_2.q, null, 0L, null, null, 0L, 0, false, 0, 0, null,
            null, composer, 200070, 0, 131026
        )
        // This q(true) matches the column's d0() at 180. Each d0() in this method is paired with
        // one q(true) in reverse order, and the row's pairing is at 212, so a node added here
        // needs its own pair.
        composerImpl.q(true)
        C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(corner))
        // data must be an e0_2 whose value is a Boolean; a non-Boolean value throws
        // ClassCastException at 205. When the value is true, the button receives enabled = false.
        val resetting = data as e0_2
        val enabled = !(resetting.value as Boolean)
        // The reset modifier pairs the base modifier with the fixed string "connection.reset"; the
        // button is the only child that gets it.
        val resetModifier = androidx.compose.ui.platform.a_2.a(modifier, "connection.reset")
        // The same resetting state object is handed to ResetConnectionAction and to
        // ResetButtonContent, so the action, the content and this enabled flag all read one value.
        // callback must be a CoroutineScope that is also an M6.c_2, or the second cast throws.
        // Content is created through e0.g_2.c with the fixed key 152610153.
        f1_2.i(
            ResetConnectionAction(payload as ConnectionManager, (callback as CoroutineScope) as M6.c_2, resetting, 8),
            resetModifier, enabled, null, null, null, null, null, null,
            e0.g_2.c(152610153, ResetButtonContent(resetting, 1), composer), composer, 805306416, 504
        )
        // Matches the row's d0() at 111 and ends the banner; nothing is emitted after it.
        composerImpl.q(true)
    }

    /**
     * Kind 8 body, which renders one FeedPostItem taken from data. It shows a header row with
     * avatar, name and time, an optional title, the HTML-stripped body and optional media chosen
     * by detected type. An action row follows, with like and comment counts and an optional footer
     * note. payload must be AppColors, and callback is the like click.
     */
    private fun postCard(scope: Any?, composerArg: Any?, changedArg: Any?) {
        scope as C.B_2
        val composer = composerArg as W.n_2
        val changed = (changedArg as Number).toInt()
        // 0x51 is 81, so the test equals 16 only when bit 4 of changed is set and bits 0 and 6 are
        // clear. For example, changed 16 gives 16 and consults E(), while 17 gives 17 and always
        // renders. When E() returns true, T() is called and nothing else is emitted.
        if ((changed and 0x51) == 16 && (composer as W.s).E()) {
            (composer as W.s).T()
        } else {
            val centerVertically = i0.b_2.k
            val modifier = i0.n_2.b
            val fullWidth = androidx.compose.foundation.layout.d_2.c(modifier, 1.0f)
            val start = C.j.a
            val headerRow = x0_2.b(start, centerVertically, composer, 48)
            val composerImpl = composer as W.s
            val headerKey = composerImpl.P
            val headerLocals = composerImpl.n()
            val headerMaterialized = i0.a_2.d(composer, fullWidth)
            val nodeFactory = G0.j.b
            // applier is read once; each nested node further down re-checks it with applier !is
            // W.e_2 before starting its own setup.
            val applier = composerImpl.a
            val hasApplier = applier is W.e_2
            if (!hasApplier) {
                W.d_2.E()
                throw NullPointerException()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.m0()
            }
            val setMeasurePolicy = G0.j.f
            W.d_2.R(composer, headerRow, setMeasurePolicy)
            val setLocals = G0.j.e
            W.d_2.R(composer, headerLocals, setLocals)
            val setKey = G0.j.g
            if (composerImpl.O || composerImpl.O() != headerKey) {
                c.b_2.v(headerKey, composerImpl, headerKey, setKey)
            }
            val setModifier = G0.j.d
            W.d_2.R(composer, headerMaterialized, setModifier)
            // data must be a FeedPostItem or this cast throws after the header row has already
            // been started.
            val item = data as FeedPostItem
            val author = item.authorName
            val avatarSize = AvatarSize.MEDIUM
            // The avatar receives authorName, avatarUrl, the MEDIUM size and avatarBadge, so the
            // name is passed both here and to the bold name text below.
            AvatarViews.Avatar(author, null, item.avatarUrl, avatarSize, item.avatarBadge, false, null, composer, 3072, 98)
            // gap (10) sets the width of the spacer after the avatar at 259 and the height of the
            // spacer after the header at 296.
            val gap = 10f
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(gap))
            val weightModifier = A0_2.a()
            val nameColumn = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
            val nameKey = composerImpl.P
            val nameLocals = composerImpl.n()
            val nameMaterialized = i0.a_2.d(composer, weightModifier)
            if (!hasApplier) {
                W.d_2.E()
                throw NullPointerException()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.m0()
            }
            W.d_2.R(composer, nameColumn, setMeasurePolicy)
            W.d_2.R(composer, nameLocals, setLocals)
            if (composerImpl.O || composerImpl.O() != nameKey) {
                c.b_2.v(nameKey, composerImpl, nameKey, setKey)
            }
            W.d_2.R(composer, nameMaterialized, setModifier)
            val nameSize = a7.l_2.E(14)
            val semiBold = U0.k_2.s
            val colors = payload as AppColors
            val primaryText = colors.textPrimary
            // The name text uses size 14, U0.k_2.s and colors.textPrimary; colors is cast from
            // payload here and reused for every later text and icon in the card.
            a3_2.b(
                item.authorName, null, primaryText, nameSize, null, semiBold, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 199680, 0, 131026
            )
            // This closes the name column. The time text at 291 is therefore emitted after the
            // column, inside the header row, not beneath the name.
            composerImpl.q(true)
            val timeSize = a7.l_2.E(12)
            a3_2.b(
                item.timeLabel, null, colors.textSecondary, timeSize, null, null, null, 0L, null, null, 0L, 0, false, 0,
                0, null, null, composer, 3072, 0, 131058
            )
            // Matches the header row's d0() at 238; the rest of the card is emitted outside any
            // row opened in this method.
            composerImpl.q(true)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, gap))
            // Z(1224292107) and the q(false) at 308 bracket the optional title whether or not it
            // is shown. The media bracket (339 and 474) and the footer bracket (568 and 577)
            // follow the same pattern.
            composerImpl.Z(1224292107)
            val title = item.title
            if (title != null) {
                val typographyLocal = i3_2.a
                // titleStyle is the g member of the h3_2 value read through i3_2.a. The title
                // passes 0L in the size slot, unlike the name and time texts, which pass explicit
                // sizes.
                val titleStyle = ((composer as W.s).l(typographyLocal) as h3_2).g
                a3_2.b(
                    title, null, colors.textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    titleStyle, composer, 0, 0, 65530
                )
                // This 6-high spacer exists only when there is a title, so an untitled post has
                // its body directly below the 10-high header spacer.
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 6f))
            }
            composerImpl.q(false)
            // body holds the raw HTML and is replaced only when non-empty, so an empty string is
            // shown as empty text without running either regex.
            var body = item.htmlContent
            // Strip HTML tags, decode common entities and collapse whitespace
            if (body.length != 0) {
                // The tag regex runs on the raw text before any entity pair. "&amp;" is handled
                // after "&lt;", "&gt;", "&quot;" and "&#39;". With the pairs applied as
                // replacements, "<p>Hi</p>" ends as "Hi". "&lt;b&gt;" survives as visible "<b>"
                // text because the tags were already gone. "&amp;lt;" ends as "&lt;". A lone "<" with
                // no closing ">" is not matched and stays.
                val decoded = E6.t_2.I0(
                    E6.t_2.I0(
                        E6.t_2.I0(
                            E6.t_2.I0(
                                E6.t_2.I0(
                                    E6.t_2.I0(Regex("<[^>]*>").replace(body, ""), "&nbsp;", " "),
                                    "&lt;", "<"
                                ), "&gt;", ">"
                            ), "&quot;", "\""
                        ), "&#39;", "'"
                    ), "&amp;", "&"
                )
                // Whitespace runs, including newlines and the spaces produced from "&nbsp;",
                // collapse to a single space before E6.l_2.H1 is applied. For example,
                // "<p>Hello</p>\n\n<p>world</p>" becomes "Hello\n\nworld" after tag removal and
                // "Hello world" here. Likewise, "a&nbsp;&nbsp;b" becomes "a  b" and then "a b".
                body = E6.l_2.H1(Regex("\\s+").replace(decoded, " ")).toString()
            }
            val typographyLocal = i3_2.a
            val layoutComposer = composer as W.s
            // bodyStyle is member k of the same h3_2 value that supplied member g for the title;
            // the body also sets line height 21 and colour textSecondary.
            val bodyStyle = (layoutComposer.l(typographyLocal) as h3_2).k
            val bodyLineHeight = a7.l_2.E(21)
            a3_2.b(
                body, null, colors.textSecondary, 0L, null, null, null, 0L, null, null, bodyLineHeight, 2, false, 3, 0,
                null, bodyStyle, composer, 0, 3126, 54266
            )
            composerImpl.Z(1224315412)
            val mediaUrl = item.mediaUrl
            if (mediaUrl != null) {
                val radius = 12f
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, radius))
                // The branch is chosen by ordinal: 0 shows the image, 1 the video tile and 2 the
                // audio label. Any other ordinal opens and closes a bracket and then throws the
                // G6.r instance. Reordering or extending MediaTypes entries therefore changes
                // which branch a type reaches.
                val ordinal = MediaTypes.detect(mediaUrl).ordinal
                // crop comes from E0.k_2.a and is passed to the AsyncImage calls in both the image
                // and video branches; the audio branch does not load the URL at all.
                val crop = E0.k_2.a
                if (ordinal != 0) {
                    if (ordinal != 1) {
                        if (ordinal != 2) {
                            composerImpl.Z(1224318347)
                            composerImpl.q(false)
                            throw G6.r()
                        }
                        // Audio shows only an icon and a fixed label in colors.accent, spaced 6
                        // apart. mediaUrl is used only to detect the type, and the icon's content
                        // description is the same fixed text as the label.
                        composerImpl.Z(-698701997)
                        val audioSpacing = C.g_2(6f)
                        val audioModifier =
                            androidx.compose.foundation.layout.a_2.o(modifier, 0.0f, 2f, 0.0f, 0.0f, 13)
                        val audioRow = x0_2.b(audioSpacing, centerVertically, composer, 54)
                        val audioKey = layoutComposer.P
                        val audioLocals = composerImpl.n()
                        val audioMaterialized = i0.a_2.d(composer, audioModifier)
                        if (applier !is W.e_2) {
                            W.d_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.d0()
                        if (composerImpl.O) {
                            composerImpl.m(nodeFactory)
                        } else {
                            composerImpl.m0()
                        }
                        W.d_2.R(composer, audioRow, setMeasurePolicy)
                        W.d_2.R(composer, audioLocals, setLocals)
                        if (layoutComposer.O || layoutComposer.O() != audioKey) {
                            c.b_2.v(audioKey, layoutComposer, audioKey, setKey)
                        }
                        W.d_2.R(composer, audioMaterialized, setModifier)
                        I0.b(
                            a.a_2.r(), "\u0410\u0443\u0434\u0438\u043e",
                            androidx.compose.foundation.layout.d_2.k(modifier, 16f), colors.accent, composer, 432, 0
                        )
                        val audioSize = a7.l_2.E(12)
                        a3_2.b(
                            "\u0410\u0443\u0434\u0438\u043e", null, colors.accent, audioSize, null, null, null, 0L,
                            null, null, 0L, 0, false, 0, 0, null, null, composer, 3078, 0, 131058
                        )
                        // q(true) matches the audio row's d0() at 365, and the q(false) below
                        // matches the Z(-698701997) that opened this branch.
                        composerImpl.q(true)
                        composerImpl.q(false)
                    } else {
                        // Video draws a full-width box 180 high, clipped with radius 12, whose
                        // background is colors.divider at 0.4 alpha. Inside it, mediaUrl is loaded
                        // with a null content description, and a centered 52-sized overlay box
                        // holds a 36-sized icon.
                        composerImpl.Z(-700391838)
                        val videoWidth = androidx.compose.foundation.layout.d_2.c(modifier, 1.0f)
                        // mediaHeight (180) is used for both the clipped box and the AsyncImage
                        // modifier, so the image and its placeholder background always share one
                        // height.
                        val mediaHeight = 180f
                        val clipped = y0.c_2.r(
                            androidx.compose.foundation.layout.d_2.e(videoWidth, mediaHeight), I.e_2.b(radius)
                        )
                        val placeholderColor = p0.t_2.c(colors.divider, 0.4f)
                        val rectangle = p0.M_2.a
                        val videoModifier = androidx.compose.foundation.a_2.b(clipped, placeholderColor, rectangle)
                        val center = i0.b_2.e
                        val videoBox = C.q_2.e(center, false)
                        val videoKey = layoutComposer.P
                        val videoLocals = composerImpl.n()
                        val videoMaterialized = i0.a_2.d(composer, videoModifier)
                        if (applier !is W.e_2) {
                            W.d_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.d0()
                        if (composerImpl.O) {
                            composerImpl.m(nodeFactory)
                        } else {
                            composerImpl.m0()
                        }
                        W.d_2.R(composer, videoBox, setMeasurePolicy)
                        W.d_2.R(composer, videoLocals, setLocals)
                        if (layoutComposer.O || layoutComposer.O() != videoKey) {
                            c.b_2.v(videoKey, layoutComposer, videoKey, setKey)
                        }
                        W.d_2.R(composer, videoMaterialized, setModifier)
                        val imageModifier = androidx.compose.foundation.layout.d_2.e(
                            androidx.compose.foundation.layout.d_2.c(modifier, 1.0f), mediaHeight
                        )
                        SingletonAsyncImageKt.AsyncImage_gl8XCv8(
                            item.mediaUrl, null, imageModifier, null, null, null, crop, 0.0f, null, 0, false, null,
                            composer, 1573296, 0, 4024
                        )
                        // The overlay is sized 52, clipped with I.e_2.a() and filled with p0.t_2.b
                        // at 0.45 alpha; it is the second child of the video box, after the image.
                        val overlayModifier = androidx.compose.foundation.a_2.b(
                            y0.c_2.r(androidx.compose.foundation.layout.d_2.k(modifier, 52f), I.e_2.a()),
                            p0.t_2.c(p0.t_2.b, 0.45f), rectangle
                        )
                        val overlayBox = C.q_2.e(center, false)
                        val overlayKey = layoutComposer.P
                        val overlayLocals = composerImpl.n()
                        val overlayMaterialized = i0.a_2.d(composer, overlayModifier)
                        if (applier !is W.e_2) {
                            W.d_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.d0()
                        if (composerImpl.O) {
                            composerImpl.m(nodeFactory)
                        } else {
                            composerImpl.m0()
                        }
                        W.d_2.R(composer, overlayBox, setMeasurePolicy)
                        W.d_2.R(composer, overlayLocals, setLocals)
                        if (layoutComposer.O || layoutComposer.O() != overlayKey) {
                            c.b_2.v(overlayKey, layoutComposer, overlayKey, setKey)
                        }
                        W.d_2.R(composer, overlayMaterialized, setModifier)
                        val playIcon = C6.n_2.w()
                        val white = p0.t_2.c
                        I0.b(
                            playIcon, "\u0412\u0438\u0434\u0435\u043e",
                            androidx.compose.foundation.layout.d_2.k(modifier, 36f), white, composer, 3504, 0
                        )
                        A0.n_2.n(composerImpl, true, true, false)
                    }
                } else {
                    // The image's content description is the post title, falling back to a fixed
                    // text when the title is null. The image is full width, 180 high and clipped
                    // with radius 12, matching the video tile's size.
                    composerImpl.Z(-700843291)
                    val imageTitle = item.title
                    val description = imageTitle ?: "\u0418\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435"
                    val imageModifier = y0.c_2.r(
                        androidx.compose.foundation.layout.d_2.e(
                            androidx.compose.foundation.layout.d_2.c(modifier, 1.0f), 180f
                        ), I.e_2.b(radius)
                    )
                    SingletonAsyncImageKt.AsyncImage_gl8XCv8(
                        item.mediaUrl, description, imageModifier, null, null, null, crop, 0.0f, null, 0, false, null,
                        composer, 1572864, 0, 4024
                    )
                    composerImpl.q(false)
                }
            }
            // Closes the media bracket from 339. It runs on every path that does not throw,
            // including when mediaUrl is null and no media is shown.
            composerImpl.q(false)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 12f))
            val actionsModifier = androidx.compose.foundation.layout.d_2.c(modifier, 1.0f)
            // The action row uses C.j.a with vertical centering and holds the like group, the
            // comments group, the A0_2.a() spacer and the optional footer, in that order.
            val actionsRow = x0_2.b(start, centerVertically, composer, 48)
            val actionsKey = layoutComposer.P
            val actionsLocals = composerImpl.n()
            val actionsMaterialized = i0.a_2.d(composer, actionsModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.m0()
            }
            W.d_2.R(composer, actionsRow, setMeasurePolicy)
            W.d_2.R(composer, actionsLocals, setLocals)
            if (layoutComposer.O || layoutComposer.O() != actionsKey) {
                c.b_2.v(actionsKey, layoutComposer, actionsKey, setKey)
            }
            W.d_2.R(composer, actionsMaterialized, setModifier)
            // The whole like group is clickable and calls callback. callback must be a Function0,
            // or this cast throws ClassCastException; the comments group below has no click
            // handler.
            val likeModifier =
                androidx.compose.foundation.a_2.f(modifier, false, null, callback as Function0<Unit>, 7)
            val iconGap = 5f
            val likeRow = x0_2.b(C.g_2(iconGap), centerVertically, composer, 54)
            val likeKey = layoutComposer.P
            val likeLocals = composerImpl.n()
            val likeMaterialized = i0.a_2.d(composer, likeModifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.m0()
            }
            W.d_2.R(composer, likeRow, setMeasurePolicy)
            W.d_2.R(composer, likeLocals, setLocals)
            if (layoutComposer.O || layoutComposer.O() != likeKey) {
                c.b_2.v(likeKey, layoutComposer, likeKey, setKey)
            }
            W.d_2.R(composer, likeMaterialized, setModifier)
            // isLiked selects the icon (Q3.a_2.z() or C6.n_2.t()) and the colour of both the icon
            // and the count (likeActive or textSecondary). For example, a liked post with
            // likesCount 12 shows "12" in likeActive.
            val liked = item.isLiked
            val likeIcon = if (liked) Q3.a_2.z() else C6.n_2.t()
            val secondaryText = colors.textSecondary
            val likeActive = colors.likeActive
            val likeTint = if (liked) likeActive else secondaryText
            val iconSize = 18f
            I0.b(
                likeIcon, "\u041b\u0430\u0439\u043a", androidx.compose.foundation.layout.d_2.k(modifier, iconSize),
                likeTint, composer, 432, 0
            )
            a3_2.b(
                item.likesCount.toString(), null, if (liked) likeActive else secondaryText, a7.l_2.E(13), null, null,
                null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 3072, 0, 131058
            )
            // Matches the like row's d0() at 508; the 16-wide spacer that follows separates the
            // like and comments groups.
            composerImpl.q(true)
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(16f))
            val commentsRow = x0_2.b(C.g_2(iconGap), centerVertically, composer, 54)
            val commentsKey = layoutComposer.P
            val commentsLocals = composerImpl.n()
            // The comments row is materialized with the plain base modifier, so unlike the like
            // row it carries no click handler.
            val commentsMaterialized = i0.a_2.d(composer, modifier)
            if (applier !is W.e_2) {
                W.d_2.E()
                throw NullPointerException()
            }
            composerImpl.d0()
            if (composerImpl.O) {
                composerImpl.m(nodeFactory)
            } else {
                composerImpl.m0()
            }
            W.d_2.R(composer, commentsRow, setMeasurePolicy)
            W.d_2.R(composer, commentsLocals, setLocals)
            if (layoutComposer.O || layoutComposer.O() != commentsKey) {
                c.b_2.v(commentsKey, layoutComposer, commentsKey, setKey)
            }
            W.d_2.R(composer, commentsMaterialized, setModifier)
            I0.b(
                C6.n_2.s(), "\u041a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0438",
                androidx.compose.foundation.layout.d_2.k(modifier, iconSize), colors.textSecondary, composer, 432, 0
            )
            val commentsText = item.commentsCount.toString()
            val countSize = a7.l_2.E(13)
            a3_2.b(
                commentsText, null, colors.textSecondary, countSize, null, null, null, 0L, null, null, 0L, 0, false, 0,
                0, null, null, composer, 3072, 0, 131058
            )
            // Matches the comments row's d0() at 544; the spacer from A0_2.a() is then emitted
            // into the action row before the footer bracket.
            composerImpl.q(true)
            C.c_2.b(composer, A0_2.a())
            composerImpl.Z(514952730)
            val footerNote = item.footerNote
            // footerNote is optional. When it is null, only the bracket from 568 to 577 is
            // recorded and the action row ends after the spacer.
            if (footerNote != null) {
                val footerSize = a7.l_2.E(12)
                a3_2.b(
                    footerNote, null, colors.textSecondary, footerSize, null, null, null, 0L, null, null, 0L, 0, false,
                    0, 0, null, null, composer, 3072, 0, 131058
                )
            }
            composerImpl.q(false)
            // Matches the action row's d0() at 485 and ends the card; the header row and action
            // row are siblings within the caller's scope.
            composerImpl.q(true)
        }
    }

    /**
     * Dispatches on kind. p1 is the scope object, p2 the composer and p3 the changed flags, each
     * cast to whatever its branch expects. The base modifier i0.n_2.b is read once and shared by
     * the inline branches, while offlineBanner and postCard read it again themselves.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        val modifier = i0.n_2.b
        when (kind) {
            0 -> {
                val padding = p1 as s0_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // The low bits 0xe decide whether padding is rechecked. When they are zero, 4 is
                // added if composerImpl.g(padding) is true and 2 if it is false. For example,
                // changed 16 with g false gives 18, which passes the 0x5b test below and consults
                // E(). With g true it gives 20, which masks to 16 and always renders.
                val dirty = if ((changed and 0xe) == 0) {
                    changed or (if ((composer as W.s).g(padding)) 4 else 2)
                } else {
                    changed
                }
                // 0x5b is 91, so only a dirty value whose masked bits equal exactly 18 reaches the
                // E() check; every other value emits the full content.
                if ((dirty and 0x5b) == 18) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                // data must be a BlockedUsersState. Only isLoading, loadFailed and users are read
                // here, and the state object itself is also passed whole to ListContentLambda.
                val state = data as BlockedUsersState
                val isLoading = state.isLoading
                val users = state.users
                // A non-empty list takes priority over both loading and failure, and with an empty
                // list loading outranks failure. For example, isLoading true, loadFailed true and
                // users empty gives LOADING, while isLoading false, loadFailed true and one user
                // gives LIST.
                val mode = if (isLoading && users.isEmpty()) {
                    BlockedListMode.LOADING
                } else if (state.loadFailed && users.isEmpty()) {
                    BlockedListMode.ERROR
                } else if (users.isEmpty()) {
                    BlockedListMode.EMPTY
                } else {
                    BlockedListMode.LIST
                }
                val composerImpl = composer as W.s
                // Z(-284969431) opens the loading bracket. Both outcomes close it with a q(false),
                // at 647 inside the loading branch or at 649 before the next bracket.
                composerImpl.Z(-284969431)
                val loading = BlockedListMode.LOADING
                val center = i0.b_2.e
                val colors = payload as AppColors
                val applier = composerImpl.a
                if (mode == loading) {
                    // The loading box fills via d_2.c, takes the scope padding and centres its
                    // single child g2_2.b, which is called with colors.accent and no other
                    // explicit arguments.
                    val boxModifier = androidx.compose.foundation.layout.a_2.j(
                        androidx.compose.foundation.layout.d_2.c, padding
                    )
                    val boxPolicy = C.q_2.e(center, false)
                    val boxKey = composerImpl.P
                    val boxLocals = composerImpl.n()
                    val boxMaterialized = i0.a_2.d(composerImpl, boxModifier)
                    val nodeFactory = G0.j.b
                    if (applier !is W.e_2) {
                        W.d_2.E()
                        throw NullPointerException()
                    }
                    composerImpl.d0()
                    if (composerImpl.O) {
                        composerImpl.m(nodeFactory)
                    } else {
                        composerImpl.m0()
                    }
                    W.d_2.R(composerImpl, boxPolicy, G0.j.f)
                    W.d_2.R(composerImpl, boxLocals, G0.j.e)
                    val setKey = G0.j.g
                    if (composerImpl.O || composerImpl.O() != boxKey) {
                        c.b_2.v(boxKey, composerImpl, boxKey, setKey)
                    }
                    W.d_2.R(composerImpl, boxMaterialized, G0.j.d)
                    g2_2.b(null, colors.accent, 0.0f, 0L, 0, composerImpl, 0, 29)
                    // q(true) matches the loading box's d0() at 632, and the q(false) after it
                    // closes the bracket from 614.
                    composerImpl.q(true)
                    composerImpl.q(false)
                } else {
                    // The loading bracket is closed before the error one opens, so each mode lives
                    // in its own bracket. The EMPTY and LIST paths repeat this at 728 and 798.
                    composerImpl.q(false)
                    composerImpl.Z(-284951258)
                    val error = BlockedListMode.ERROR
                    val centerHorizontally = i0.b_2.n
                    // The view model cast runs for the ERROR, EMPTY and LIST modes alike, so a
                    // callback that is not a BlockedUsersViewModel throws even when the retry
                    // button is not shown.
                    val viewModel = callback as BlockedUsersViewModel
                    if (mode == error) {
                        // The error box adds 32 padding inside the scope padding and centres a
                        // column that holds a title in colors.error, a hint text, a 12-high spacer
                        // and the retry button.
                        val boxModifier = androidx.compose.foundation.layout.a_2.k(
                            androidx.compose.foundation.layout.a_2.j(
                                androidx.compose.foundation.layout.d_2.c, padding
                            ), 32f
                        )
                        val boxPolicy = C.q_2.e(center, false)
                        val boxKey = composerImpl.P
                        val boxLocals = composerImpl.n()
                        val boxMaterialized = i0.a_2.d(composerImpl, boxModifier)
                        val nodeFactory = G0.j.b
                        val hasApplier = applier is W.e_2
                        if (!hasApplier) {
                            W.d_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.d0()
                        if (composerImpl.O) {
                            composerImpl.m(nodeFactory)
                        } else {
                            composerImpl.m0()
                        }
                        val setMeasurePolicy = G0.j.f
                        W.d_2.R(composerImpl, boxPolicy, setMeasurePolicy)
                        val setLocals = G0.j.e
                        W.d_2.R(composerImpl, boxLocals, setLocals)
                        val setKey = G0.j.g
                        if (composerImpl.O || composerImpl.O() != boxKey) {
                            c.b_2.v(boxKey, composerImpl, boxKey, setKey)
                        }
                        val setModifier = G0.j.d
                        W.d_2.R(composerImpl, boxMaterialized, setModifier)
                        // Both the error and empty columns centre horizontally and pass a1.i_2(3)
                        // to each text, so the two modes share a layout and differ only in texts,
                        // title colour and the button.
                        val column = C.y_2.a(C.j.c, centerHorizontally, composerImpl, 48)
                        val columnKey = composerImpl.P
                        val columnLocals = composerImpl.n()
                        val columnMaterialized = i0.a_2.d(composerImpl, modifier)
                        if (!hasApplier) {
                            W.d_2.E()
                            throw NullPointerException()
                        }
                        composerImpl.d0()
                        if (composerImpl.O) {
                            composerImpl.m(nodeFactory)
                        } else {
                            composerImpl.m0()
                        }
                        W.d_2.R(composerImpl, column, setMeasurePolicy)
                        W.d_2.R(composerImpl, columnLocals, setLocals)
                        if (composerImpl.O || composerImpl.O() != columnKey) {
                            c.b_2.v(columnKey, composerImpl, columnKey, setKey)
                        }
                        W.d_2.R(composerImpl, columnMaterialized, setModifier)
                        val titleSize = a7.l_2.E(16)
                        val medium = U0.k_2.r
                        a3_2.b(
                            "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0441\u043f\u0438\u0441\u043e\u043a",
                            null, colors.error, titleSize, null, medium, null, 0L, null, a1.i_2(3), 0L, 0, false, 0,
                            0, null, null, composerImpl, 199686, 0, 130514
                        )
                        val hintSize = V1.a_2.b(modifier, 8f, composerImpl, 13)
                        val centered = a1.i_2(3)
                        a3_2.b(
                            "\u042d\u0442\u043e \u043d\u0435 \u0437\u043d\u0430\u0447\u0438\u0442, \u0447\u0442\u043e \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u043d\u0435\u0442 \u2014 \u0437\u0430\u043f\u0440\u043e\u0441 \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0438\u043b\u0441\u044f.",
                            null, colors.textSecondary, hintSize, null, null, null, 0L, null, centered, 0L, 0, false,
                            0, 0, null, null, composerImpl, 3078, 0, 130546
                        )
                        C.c_2.b(composerImpl, androidx.compose.foundation.layout.d_2.e(modifier, 12f))
                        // The retry button calls RetryLoadAction(5, viewModel). Its content comes
                        // from e0.g_2.c with the fixed key 407273776 and
                        // RetryButtonContent(colors, 2), and no modifier is passed.
                        f1_2.i(
                            RetryLoadAction(5, viewModel), null, false, null, null, null, null, null, null,
                            e0.g_2.c(407273776, RetryButtonContent(colors, 2), composerImpl), composerImpl,
                            805306368, 510
                        )
                        A0.n_2.n(composerImpl, true, true, false)
                    } else {
                        // Closes the error bracket opened at 650 and opens the one for EMPTY; the
                        // LIST path closes that bracket at 798 before emitting the list.
                        composerImpl.q(false)
                        composerImpl.Z(-284908990)
                        // EMPTY is reached only when the list is empty and neither isLoading nor
                        // loadFailed is true; the title here uses colors.textPrimary instead of
                        // colors.error and no button follows.
                        if (mode == BlockedListMode.EMPTY) {
                            val boxModifier = androidx.compose.foundation.layout.a_2.k(
                                androidx.compose.foundation.layout.a_2.j(
                                    androidx.compose.foundation.layout.d_2.c, padding
                                ), 32f
                            )
                            val boxPolicy = C.q_2.e(center, false)
                            val boxKey = composerImpl.P
                            val boxLocals = composerImpl.n()
                            val boxMaterialized = i0.a_2.d(composerImpl, boxModifier)
                            val nodeFactory = G0.j.b
                            val hasApplier = applier is W.e_2
                            if (!hasApplier) {
                                W.d_2.E()
                                throw NullPointerException()
                            }
                            composerImpl.d0()
                            if (composerImpl.O) {
                                composerImpl.m(nodeFactory)
                            } else {
                                composerImpl.m0()
                            }
                            val setMeasurePolicy = G0.j.f
                            W.d_2.R(composerImpl, boxPolicy, setMeasurePolicy)
                            val setLocals = G0.j.e
                            W.d_2.R(composerImpl, boxLocals, setLocals)
                            val setKey = G0.j.g
                            if (composerImpl.O || composerImpl.O() != boxKey) {
                                c.b_2.v(boxKey, composerImpl, boxKey, setKey)
                            }
                            val setModifier = G0.j.d
                            W.d_2.R(composerImpl, boxMaterialized, setModifier)
                            val column = C.y_2.a(C.j.c, centerHorizontally, composerImpl, 48)
                            val columnKey = composerImpl.P
                            val columnLocals = composerImpl.n()
                            val columnMaterialized = i0.a_2.d(composerImpl, modifier)
                            if (!hasApplier) {
                                W.d_2.E()
                                throw NullPointerException()
                            }
                            composerImpl.d0()
                            if (composerImpl.O) {
                                composerImpl.m(nodeFactory)
                            } else {
                                composerImpl.m0()
                            }
                            W.d_2.R(composerImpl, column, setMeasurePolicy)
                            W.d_2.R(composerImpl, columnLocals, setLocals)
                            if (composerImpl.O || composerImpl.O() != columnKey) {
                                c.b_2.v(columnKey, composerImpl, columnKey, setKey)
                            }
                            W.d_2.R(composerImpl, columnMaterialized, setModifier)
                            val titleSize = a7.l_2.E(16)
                            val medium = U0.k_2.r
                            a3_2.b(
                                "\u041d\u0435\u0442 \u0437\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0445 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0435\u0439",
                                null, colors.textPrimary, titleSize, null, medium, null, 0L, null, a1.i_2(3), 0L, 0,
                                false, 0, 0, null, null, composerImpl, 199686, 0, 130514
                            )
                            val hintSize = V1.a_2.b(modifier, 8f, composerImpl, 13)
                            val centered = a1.i_2(3)
                            a3_2.b(
                                "\u0417\u0430\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u0438 \u043d\u0435 \u0441\u043c\u043e\u0433\u0443\u0442 \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u0442\u044c \u0432\u0430\u043c \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f. \u0420\u0430\u0437\u0431\u043b\u043e\u043a\u0438\u0440\u043e\u0432\u0430\u0442\u044c \u0438\u0445 \u043c\u043e\u0436\u043d\u043e \u0437\u0434\u0435\u0441\u044c.",
                                null, colors.textSecondary, hintSize, null, null, null, 0L, null, centered, 0L, 0,
                                false, 0, 0, null, null, composerImpl, 3078, 0, 130546
                            )
                            A0.n_2.n(composerImpl, true, true, false)
                        } else {
                            composerImpl.q(false)
                            // The list receives the scope padding plus a_2.m with 16 and 0, along
                            // with 8 spacing. Its content is ListContentLambda(state, 9,
                            // viewModel), so the users are not iterated in this method.
                            val listModifier = androidx.compose.foundation.layout.a_2.m(
                                androidx.compose.foundation.layout.a_2.j(
                                    androidx.compose.foundation.layout.d_2.c, padding
                                ), 16f, 0.0f, 2
                            )
                            val start = C.j.a
                            Q3.a_2.d(
                                listModifier, null, null, false, C.g_2(8f), null, null, false,
                                ListContentLambda(state, 9, viewModel), composerImpl, 24576, 238
                            )
                        }
                    }
                }
                return
            }
            // Kind 1 body, a centred column 20 padded inside full width. It holds the cached icon
            // tinted Palette.pending at size 32, two fixed centred texts and a PrimaryButton
            // driven by ModerationState.
            1 -> {
                p1 as C.B_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                val columnModifier = androidx.compose.foundation.layout.a_2.k(
                    androidx.compose.foundation.layout.d_2.c(modifier, 1.0f), 20f
                )
                val centerHorizontally = i0.b_2.n
                val column = C.y_2.a(C.j.c, centerHorizontally, composer, 48)
                val composerImpl = composer as W.s
                val columnKey = composerImpl.P
                val columnLocals = composerImpl.n()
                val columnMaterialized = i0.a_2.d(composer, columnModifier)
                val nodeFactory = G0.j.b
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, column, G0.j.f)
                W.d_2.R(composer, columnLocals, G0.j.e)
                val setKey = G0.j.g
                if (composerImpl.O || composerImpl.O() != columnKey) {
                    c.b_2.v(columnKey, composerImpl, columnKey, setKey)
                }
                W.d_2.R(composer, columnMaterialized, G0.j.d)
                // Icon vector is built once and cached
                var hourglass = a7.d_2.d
                if (hourglass == null) {
                    val builder = v0.c_2("Filled.HourglassEmpty", false)
                    val fillType = v0.z_2.a
                    val fill = p0.U_2(p0.t_2.b)
                    val path = a1_2(2)
                    path.n(6.0f, 2.0f)
                    path.r(6.0f)
                    path.k(0.01f)
                    path.l(6.0f, 8.01f)
                    path.l(10.0f, 12.0f)
                    path.m(-4.0f, 4.0f)
                    path.m(0.01f, 0.01f)
                    path.l(6.0f, 16.01f)
                    path.l(6.0f, 22.0f)
                    path.k(12.0f)
                    path.r(-5.99f)
                    path.k(-0.01f)
                    path.l(18.0f, 16.0f)
                    path.m(-4.0f, -4.0f)
                    path.m(4.0f, -3.99f)
                    path.m(-0.01f, -0.01f)
                    path.l(18.0f, 8.0f)
                    path.l(18.0f, 2.0f)
                    path.l(6.0f, 2.0f)
                    path.f()
                    path.n(16.0f, 16.5f)
                    path.l(16.0f, 20.0f)
                    path.l(8.0f, 20.0f)
                    path.r(-3.5f)
                    path.m(4.0f, -4.0f)
                    path.m(4.0f, 4.0f)
                    path.f()
                    path.n(12.0f, 11.5f)
                    path.m(-4.0f, -4.0f)
                    path.l(8.0f, 4.0f)
                    path.k(8.0f)
                    path.r(3.5f)
                    path.m(-4.0f, 4.0f)
                    path.f()
                    // The path data in path.o is added with the same p0.t_2.b fill used by the
                    // other cached icons, and builder.b() is stored before the icon is drawn.
                    v0.c_2.a(builder, path.o, 0, fill)
                    hourglass = builder.b()
                    a7.d_2.d = hourglass
                }
                val pendingTint = Palette.pending
                I0.b(hourglass, null, androidx.compose.foundation.layout.d_2.k(modifier, 32f), pendingTint, composer, 432, 0)
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 10f))
                val titleSize = a7.l_2.E(15)
                val semiBold = U0.k_2.s
                val colors = payload as AppColors
                a3_2.b(
                    "\u0412\u0430\u0448 \u0430\u043a\u043a\u0430\u0443\u043d\u0442 \u043d\u0430 \u043c\u043e\u0434\u0435\u0440\u0430\u0446\u0438\u0438",
                    null, colors.textPrimary, titleSize, null, semiBold, null, 0L, null, a1.i_2(3), 0L, 0, false, 0, 0,
                    null, null, composer, 199686, 0, 130514
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 6f))
                val hintSize = a7.l_2.E(13)
                val centered = a1.i_2(3)
                a3_2.b(
                    "\u0410\u0434\u043c\u0438\u043d\u0438\u0441\u0442\u0440\u0430\u0442\u043e\u0440 \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442 \u0432\u0430\u0448\u0443 \u0437\u0430\u044f\u0432\u043a\u0443. \u041f\u043e\u0441\u043b\u0435 \u0432\u0435\u0440\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u0432\u0430\u043c \u0441\u0442\u0430\u043d\u0443\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u044b \u0432\u0441\u0435 \u0444\u0443\u043d\u043a\u0446\u0438\u0438 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.",
                    null, colors.textSecondary, hintSize, null, null, null, 0L, null, centered, 0L, 0, false, 0, 0,
                    null, null, composer, 3078, 0, 130546
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 14f))
                // data must be a ModerationState. isChecking selects one of two fixed labels and
                // is also passed as the button's sixth argument, while
                // RefreshStatusAction(viewModel, 6) is the click.
                val checking = (data as ModerationState).isChecking
                PrimaryButtons.PrimaryButton(
                    if (checking) {
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u044f\u0435\u043c..."
                    } else {
                        "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0441\u0442\u0430\u0442\u0443\u0441"
                    },
                    RefreshStatusAction(callback as ModerationViewModel, 6), null, null, false, checking, composer, 0,
                    28
                )
                composerImpl.q(true)
                return
            }
            // Kind 2 body: a 24-padded column with a fixed title of size 20, a fixed body of size
            // 14 with line height 20, a version line and a full-width PrimaryButton whose action
            // is callback as a Function0.
            2 -> {
                p1 as C.B_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                // padding (24) is used both as the column's padding and as the height of the
                // spacer before the button at 992.
                val padding = 24f
                val columnModifier = androidx.compose.foundation.layout.a_2.k(modifier, padding)
                val column = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
                val composerImpl = composer as W.s
                val columnKey = composerImpl.P
                val columnLocals = composerImpl.n()
                val columnMaterialized = i0.a_2.d(composer, columnModifier)
                val nodeFactory = G0.j.b
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, column, G0.j.f)
                W.d_2.R(composer, columnLocals, G0.j.e)
                val setKey = G0.j.g
                if (composerImpl.O || composerImpl.O() != columnKey) {
                    c.b_2.v(columnKey, composerImpl, columnKey, setKey)
                }
                W.d_2.R(composer, columnMaterialized, G0.j.d)
                val titleSize = a7.l_2.E(20)
                val semiBold = U0.k_2.s
                val colors = payload as AppColors
                a3_2.b(
                    "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
                    null, colors.textPrimary, titleSize, null, semiBold, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                    null, composer, 199686, 0, 131026
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 12f))
                val bodySize = a7.l_2.E(14)
                val bodyLineHeight = a7.l_2.E(20)
                a3_2.b(
                    "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u0430 \u0443\u0441\u0442\u0430\u0440\u0435\u0432\u0448\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f. \u0414\u043b\u044f \u043f\u0440\u043e\u0434\u043e\u043b\u0436\u0435\u043d\u0438\u044f \u0440\u0430\u0431\u043e\u0442\u044b \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c\u0441\u044f.",
                    null, colors.textSecondary, bodySize, null, null, null, 0L, null, null, bodyLineHeight, 0, false, 0,
                    0, null, null, composer, 3078, 6, 130034
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, 8f))
                // data is read as a nullable String, and orEmpty() turns null into an empty
                // string, so a missing version prints the fixed prefix alone rather than the word
                // null.
                val versionText =
                    "\u0420\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u043c\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f: " +
                        (data as String?).orEmpty()
                val versionSize = a7.l_2.E(13)
                val medium = U0.k_2.r
                a3_2.b(
                    versionText, null, colors.textSecondary, versionSize, null, medium, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 199680, 0, 131026
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, padding))
                val buttonModifier = androidx.compose.foundation.layout.d_2.c(modifier, 1.0f)
                PrimaryButtons.PrimaryButton(
                    "\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c \u0432 Play Store", callback as Function0<Unit>,
                    buttonModifier, null, false, false, composer, 390, 56
                )
                composerImpl.q(true)
                return
            }
            // Kind 3 body, a clickable banner with a gradient background. data is the banner click
            // as a Function0, payload the version text and callback an e0_2 that the dismiss
            // action updates. The changed flags are converted and ignored, so this banner never
            // takes the early-skip path.
            3 -> {
                p1 as v.p_2
                val composer = p2 as W.n_2
                (p3 as Number).toInt()
                val insetsModifier = i0.a_2.b(
                    androidx.compose.foundation.layout.d_2.c(modifier, 1.0f), H0.p_2.t, C.T_2(3, 5)
                )
                // horizontal (12) is the side padding and also the radius for both shape
                // arguments. elevation (4) is passed to m0.j.s, used as the content's last
                // horizontal padding argument and reused as the spacer width before the dismiss
                // button.
                val horizontal = 12f
                val top = 8f
                val paddedModifier = androidx.compose.foundation.layout.a_2.n(insetsModifier, horizontal, top, horizontal, 0f)
                val elevation = 4f
                val shapedModifier = y0.c_2.r(m0.j.s(paddedModifier, elevation, I.e_2.b(horizontal)), I.e_2.b(horizontal))
                // Exactly two stops are filled, Palette.updateGradientStart then
                // Palette.updateGradientEnd. The array is passed through j6.m_2.i0 to I3.h_2.m, so
                // their order decides the direction of the gradient.
                val gradientColors = arrayOfNulls<p0.t_2>(2)
                val gradientStart = Palette.updateGradientStart
                gradientColors[0] = p0.t_2(gradientStart)
                val gradientEnd = Palette.updateGradientEnd
                gradientColors[1] = p0.t_2(gradientEnd)
                // The click from data is attached after the background and shape, and the fixed
                // string "update_available_banner" is applied outermost; data that is not a
                // Function0 throws ClassCastException here.
                val bannerModifier = androidx.compose.ui.platform.a_2.a(
                    androidx.compose.foundation.a_2.f(
                        androidx.compose.foundation.a_2.a(shapedModifier, I3.h_2.m(j6.m_2.i0(gradientColors)), null, 6),
                        false, null, data as Function0<Unit>, 7
                    ),
                    "update_available_banner"
                )
                val vertical = 10f
                val contentModifier = androidx.compose.foundation.layout.a_2.n(bannerModifier, 14f, vertical, elevation, vertical)
                val centerVertically = i0.b_2.k
                val start = C.j.a
                // The row uses C.g_2(top), so the same 8 used as top padding is also the gap
                // between the icon, the text box and the dismiss button.
                val row = x0_2.b(C.g_2(top), centerVertically, composer, 54)
                val composerImpl = composer as W.s
                val rowKey = composerImpl.P
                val rowLocals = composerImpl.n()
                val rowMaterialized = i0.a_2.d(composer, contentModifier)
                val nodeFactory = G0.j.b
                val hasApplier = composerImpl.a is W.e_2
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                val setMeasurePolicy = G0.j.f
                W.d_2.R(composer, row, setMeasurePolicy)
                val setLocals = G0.j.e
                W.d_2.R(composer, rowLocals, setLocals)
                val setKey = G0.j.g
                if (composerImpl.O || composerImpl.O() != rowKey) {
                    c.b_2.v(rowKey, composerImpl, rowKey, setKey)
                }
                val setModifier = G0.j.d
                W.d_2.R(composer, rowMaterialized, setModifier)
                // Icon vector is built once and cached
                var upgradeIcon = j6.z_2.i
                if (upgradeIcon == null) {
                    val builder = v0.c_2("Filled.Upgrade", false)
                    val fillType = v0.z_2.a
                    val fill = p0.U_2(p0.t_2.b)
                    val path = a1_2(2)
                    path.n(16.0f, 18.0f)
                    path.r(2.0f)
                    path.j(8.0f)
                    path.r(-2.0f)
                    path.j(16.0f)
                    path.f()
                    path.n(11.0f, 7.99f)
                    path.q(16.0f)
                    path.k(2.0f)
                    path.q(7.99f)
                    path.k(3.0f)
                    path.l(12.0f, 4.0f)
                    path.l(8.0f, 7.99f)
                    path.j(11.0f)
                    path.f()
                    v0.c_2.a(builder, path.o, 0, fill)
                    upgradeIcon = builder.b()
                    j6.z_2.i = upgradeIcon
                }
                val white = p0.t_2.c
                I0.b(upgradeIcon, null, androidx.compose.foundation.layout.d_2.k(modifier, 20f), white, composer, 3504, 0)
                val weightModifier = A0_2.a()
                // The text sits in a box aligned by i0.b_2.a, whose modifier comes from A0_2.a();
                // the box is materialized with the row's hasApplier check reused at 1089.
                val boxPolicy = C.q_2.e(i0.b_2.a, false)
                val boxKey = composerImpl.P
                val boxLocals = composerImpl.n()
                val boxMaterialized = i0.a_2.d(composer, weightModifier)
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, boxPolicy, setMeasurePolicy)
                W.d_2.R(composer, boxLocals, setLocals)
                if (composerImpl.O || composerImpl.O() != boxKey) {
                    c.b_2.v(boxKey, composerImpl, boxKey, setKey)
                }
                W.d_2.R(composer, boxMaterialized, setModifier)
                // The label is built by c.b_2.o from a StringBuilder holding the fixed prefix, the
                // version taken from payload and a fixed suffix. payload must be a String or null,
                // and the text passes 2 in two of its integer slots.
                a3_2.b(
                    c.b_2.o(
                        StringBuilder("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432\u0435\u0440\u0441\u0438\u044f "),
                        payload as String?,
                        " \u2014 \u043d\u0430\u0436\u043c\u0438\u0442\u0435, \u0447\u0442\u043e\u0431\u044b \u043e\u0431\u043d\u043e\u0432\u0438\u0442\u044c"
                    ),
                    null, white, a7.l_2.E(13), null, U0.k_2.r, null, 0L, null, null, 0L, 2, false, 2, 0, null, null,
                    composer, 200064, 3120, 120786
                )
                // Matches the text box's d0() at 1093; the spacer and dismiss button that follow
                // belong to the outer row.
                composerImpl.q(true)
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(elevation))
                composerImpl.Z(390906701)
                // The dismiss action is created only when O() returns the W.m_2.a marker, and in
                // that case it is handed to j0. Otherwise whatever O() returned is cast to
                // Function0 and used, so StateUpdateAction(callback, 16) is not rebuilt on every
                // pass.
                var remembered = composerImpl.O()
                if (remembered == W.m_2.a) {
                    remembered = StateUpdateAction(callback as e0_2, 16)
                    composerImpl.j0(remembered)
                }
                val onDismiss = remembered as Function0<Unit>
                composerImpl.q(false)
                // The dismiss control receives the remembered action, a 32-sized modifier paired
                // with "update_available_banner_dismiss" and BannerIcons.dismissIconContent as its
                // content.
                f1_2.f(
                    onDismiss,
                    androidx.compose.ui.platform.a_2.a(
                        androidx.compose.foundation.layout.d_2.k(modifier, 32f), "update_available_banner_dismiss"
                    ),
                    false, null, null, BannerIcons.dismissIconContent, composer, 196662, 28
                )
                // Matches the row's d0() at 1040 and ends the banner.
                composerImpl.q(true)
                return
            }
            // Kind 4 body. It ignores the changed flags and emits no node of its own; it only
            // formats time, reads a label and calls CallViews.CallBar with the CallController from
            // payload.
            4 -> {
                p1 as v.p_2
                val composer = p2 as W.n_2
                (p3 as Number).toInt()
                val seconds = (data as CallUiState).elapsedSeconds
                val secondsPerMinute = 60L
                // Minutes are seconds / 60 printed as is, and the remainder string goes through
                // E6.l_2.k1 with 2. For example, 125 gives "2:" followed by k1(2, "5"), and 3600
                // gives "60:" followed by k1(2, "0"), so minutes are not capped at 59 and no hours
                // part appears.
                val timeText = "${seconds / secondsPerMinute}:" + E6.l_2.k1(2, (seconds % secondsPerMinute).toString())
                val labelState = callback as e0_2
                // labelState.value must be a String or this cast throws; the same labelState is
                // captured by the remembered StateUpdateAction(labelState, 26).
                val value = labelState.value as String
                val composerImpl = composer as W.s
                // Z(-1784218065) and the q(false) at 1151 bracket only the remembered action; as
                // at 1117, the action is created and passed to j0 only when O() returns W.m_2.a.
                composerImpl.Z(-1784218065)
                var remembered = composerImpl.O()
                if (remembered == W.m_2.a) {
                    remembered = StateUpdateAction(labelState, 26)
                    composerImpl.j0(remembered)
                }
                val onDismiss = remembered as Function0<Unit>
                composerImpl.q(false)
                CallViews.CallBar(payload as CallController, timeText, value, onDismiss, composerImpl, 3080)
                return
            }
            // Kind 5 body. It emits one ChipViews.Chip per entry of ChipSection.chips in list
            // order, and an empty chips list emits nothing.
            5 -> {
                p1 as W_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                // data must be a ChipSection. Each chip gets a new ChipClickLambda that captures
                // the chip, the payload function and the callback function, and the two function
                // casts are re-evaluated on every iteration.
                for (chip in (data as ChipSection).chips) {
                    ChipViews.Chip(
                        chip,
                        ChipClickLambda(chip, payload as Function1<Any?, Unit>, callback as Function1<Any?, Unit>, 0),
                        composer, 8
                    )
                }
                return
            }
            // Kind 6 passes its three arguments unchanged to offlineBanner, which does its own
            // casts and has no early-skip check.
            6 -> offlineBanner(p1, p2, p3)
            7 -> {
                p1 as C.B_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                // One dropdown item per FilterOption entry, in declaration order. Each item's
                // content is built by e0.g_2.c with the fixed key 131277909 from the option, the
                // FilterState in data and the colors, and its action is
                // ViewModelItemAction(viewModel, 20, option).
                for (option in FilterOption.entries) {
                    S.o_2.b(
                        e0.g_2.c(131277909, DropdownItemContent(option, data as FilterState, payload as AppColors, 6), composer),
                        ViewModelItemAction(callback as FeedViewModel, 20, option),
                        null, null, null, false, null, null, null, composer, 6, 508
                    )
                }
                return
            }
            // Kind 8 passes its arguments unchanged to postCard, which applies the same 0x51 skip
            // test as the inline kinds.
            8 -> postCard(p1, p2, p3)
            // Kind 9 body. A stats row sits between two f1_2.e calls coloured colors.divider, and
            // a 16-high spacer follows the second one. data must be a Post and callback a
            // FeedViewModel.
            9 -> {
                p1 as D.d_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                val colors = payload as AppColors
                f1_2.e(null, 0.0f, colors.divider, composer, 0, 3)
                // The row is full width, passed to a_2.m with 0 and 12, and spaced 16 through
                // C.g_2(gap); gap is reused for the trailing spacer height at 1296.
                val rowModifier = androidx.compose.foundation.layout.a_2.m(
                    androidx.compose.foundation.layout.d_2.c(modifier, 1.0f), 0.0f, 12f, 1
                )
                val start = C.j.a
                val gap = 16f
                val arrangement = C.g_2(gap)
                val centerVertically = i0.b_2.k
                val row = x0_2.b(arrangement, centerVertically, composer, 54)
                val composerImpl = composer as W.s
                val rowKey = composerImpl.P
                val rowLocals = composerImpl.n()
                val rowMaterialized = i0.a_2.d(composer, rowModifier)
                val nodeFactory = G0.j.b
                val hasApplier = composerImpl.a is W.e_2
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                val setMeasurePolicy = G0.j.f
                W.d_2.R(composer, row, setMeasurePolicy)
                val setLocals = G0.j.e
                W.d_2.R(composer, rowLocals, setLocals)
                val setKey = G0.j.g
                if (composerImpl.O || composerImpl.O() != rowKey) {
                    c.b_2.v(rowKey, composerImpl, rowKey, setKey)
                }
                val setModifier = G0.j.d
                W.d_2.R(composer, rowMaterialized, setModifier)
                val viewModel = callback as FeedViewModel
                val post = data as Post
                // Only the like group is clickable, calling ViewModelItemAction(viewModel, 23,
                // post); the comments text beside it has no click handler.
                val likeModifier = androidx.compose.foundation.a_2.f(
                    modifier, false, null, ViewModelItemAction(viewModel, 23, post), 7
                )
                val likeRow = x0_2.b(C.j.a, centerVertically, composer, 48)
                val likeKey = composerImpl.P
                val likeLocals = composerImpl.n()
                val likeMaterialized = i0.a_2.d(composer, likeModifier)
                if (!hasApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, likeRow, setMeasurePolicy)
                W.d_2.R(composer, likeLocals, setLocals)
                if (composerImpl.O || composerImpl.O() != likeKey) {
                    c.b_2.v(likeKey, composerImpl, likeKey, setKey)
                }
                W.d_2.R(composer, likeMaterialized, setModifier)
                // post.isLiked is read for the icon, the icon tint and the count colour. For
                // example, a liked post with likesCount 3 shows the Q3.a_2.z() icon and "3" in
                // likeActive, while an unliked one shows C6.n_2.t() and textSecondary.
                val likeIcon = if (post.isLiked) Q3.a_2.z() else C6.n_2.t()
                val liked = post.isLiked
                val secondaryText = colors.textSecondary
                val likeActive = colors.likeActive
                val likeTint = if (liked) likeActive else secondaryText
                I0.b(
                    likeIcon, "\u041b\u0430\u0439\u043a", androidx.compose.foundation.layout.d_2.k(modifier, 20f),
                    likeTint, composer, 432, 0
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.o(5f))
                val likesText = post.likesCount.toString()
                val semiBold = U0.k_2.s
                val likesSize = a7.l_2.E(14)
                a3_2.b(
                    likesText, null, if (post.isLiked) likeActive else secondaryText, likesSize, null, semiBold, null,
                    0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 199680, 0, 131026
                )
                // Matches the like row's d0() at 1257; the comments text is then emitted into the
                // outer row, not into the like group.
                composerImpl.q(true)
                // The comments text is commentsCount followed by a space and one fixed word,
                // whatever the count.
                val commentsText =
                    "${post.commentsCount} \u043a\u043e\u043c\u043c\u0435\u043d\u0442\u0430\u0440\u0438\u0435\u0432"
                val commentsSize = a7.l_2.E(14)
                a3_2.b(
                    commentsText, null, colors.textSecondary, commentsSize, null, null, null, 0L, null, null, 0L, 0,
                    false, 0, 0, null, null, composer, 3072, 0, 131058
                )
                // Matches the outer row's d0() at 1228; the closing divider and spacer are emitted
                // after the row, in the caller's scope.
                composerImpl.q(true)
                f1_2.e(null, 0.0f, colors.divider, composer, 0, 3)
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(modifier, gap))
                return
            }
            else -> {
                // Every kind outside 0 to 9 lands here: a 16-padded column with one SwitchRow,
                // closed by the q(true) at 1341.
                p1 as C.B_2
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                if ((changed and 0x51) == 16) {
                    val skipComposer = composer as W.s
                    if (skipComposer.E()) {
                        skipComposer.T()
                        return
                    }
                }
                val columnModifier = androidx.compose.foundation.layout.a_2.k(modifier, 16f)
                val column = C.y_2.a(C.j.c, i0.b_2.m, composer, 0)
                val composerImpl = composer as W.s
                val columnKey = composerImpl.P
                val columnLocals = composerImpl.n()
                val columnMaterialized = i0.a_2.d(composer, columnModifier)
                val nodeFactory = G0.j.b
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, column, G0.j.f)
                W.d_2.R(composer, columnLocals, G0.j.e)
                val setKey = G0.j.g
                if (composerImpl.O || composerImpl.O() != columnKey) {
                    c.b_2.v(columnKey, composerImpl, columnKey, setKey)
                }
                W.d_2.R(composer, columnMaterialized, G0.j.d)
                // The switch reads pushEnabled from the NotificationSettings in data and receives
                // false for enabled while NotificationSettingsUiState.isSaving is true.
                // PushToggleAction(viewModel, 0) handles changes, and any of the three casts
                // throws ClassCastException if its slot holds another type.
                SettingsRows.SwitchRow(
                    "Push-уведомления",
                    "Главный переключатель для всех уведомлений приложения",
                    (data as NotificationSettings).pushEnabled,
                    !(payload as NotificationSettingsUiState).isSaving,
                    PushToggleAction(callback as NotificationSettingsViewModel, 0), composer, 54
                )
                // Matches the column's d0() at 1321; no other node is opened in this branch.
                composerImpl.q(true)
                return
            }
        }
    }
}
