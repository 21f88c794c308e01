/*
 * Supplies the small pieces of several screens' headers, search fields and input bars from one
 * lambda class. Each instance carries a color set and an index, and `invoke` uses that index to
 * choose which back icon, title, hint text or action icon to emit. The caller passes a composer as
 * the first argument and an integer flag value as the second, and the flag value can end the call
 * early when the composer reports it is skipping. Most branches forward to `IconBox.icon` or
 * `TextComponents.text` with a color taken from `screenState`. Two branches open a box layout node
 * by hand around an icon, and two build a vector icon on first use and keep it in a static field
 * of `ColorDefaults`.
 */
package app.ui.content

import androidx.compose.foundation.layout.d_2
import arrows.ArrowIcons
import app.ui.common.UiHelpers
import components.IconBox
import components.TextComponents
import fonts.AppFonts
import graphics.ColorValues
import graphics.SolidFill
import app.hash.HashCombiner
import app.ui2.AppHelpers
import layout.BoxLayout
import app.ui.login.LayoutUtils
import app.main.AppUtils
import main.ColorDefaults
import modifier.Alignments
import modifier.ColorTokens
import ui.layout.ModifierHelpers
import ui.layout.NodeSetter
import paths.Paths
import app.state.ApplierHolder
import app.state.ComposeUtils
import app.state.Composer
import app.state.ComposerImpl
import runtime.PathBuilder
import screens.AppColors
import state.CacheRepository
import vector.VectorBuilder
import vector.VectorDefaults
import voice.VoiceIcons
import kotlin.Unit
import kotlin.jvm.functions.Function2

/**
 * Both fields are fixed at construction, so an instance renders the same piece on every call. Any
 * index outside 0 to 28, negative values included, falls to the share icon branch. `screenState`
 * is only read here, for `textPrimary`, `textSecondary`, `hint` and `accent`.
 */
public class ScreenContentLambda(@JvmField public val screenState: AppColors, @JvmField public val index: Int) : Function2<Any?, Any?, Unit> {
  /**
   * `p2` must be a `Number` and `p1` a composer, or the casts throw `ClassCastException` before
   * anything is emitted. Nothing is returned: all output is what the called components record
   * through `p1`.
   */
  public override fun invoke(p1: Any?, p2: Any?) {
    // Nothing changed since the last composition: skip this group
    if (((p2 as Number).toInt() and 0xb) == 2) {
      val skipping = p1 as ComposerImpl
      if (skipping.isSkipping()) {
        // The method returns right after `skipToGroupEnd` and emits nothing more in that case.
        skipping.skipToGroupEnd()
        return
      }
    }
    // Indexes 0 to 9 come in pairs, an even back icon followed by an odd title. Index 10 is
    // another back icon before the search hint at 11. Indexes 12 to 28 cover search, filter,
    // message input, match navigation and log-screen parts.
    when (index) {
      // The back icons in branches 0, 2, 4, 6, 8 and 10 are separate identical calls, so editing
      // one leaves the others unchanged. Branch 28 differs only in its accent tint.
      0 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      // Titles 1 and 27 use size 17 with `CacheRepository.titleWeight` and no family. Titles 3, 5,
      // 7 and 9 use size 24 with `AppFonts.titleFamily` and no weight. The trailing integer
      // arguments differ between these two groups and are passed through as they stand.
      1 -> TextComponents.text(
        text = "Заблокированные",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(17),
        fontStyle = null,
        fontWeight = CacheRepository.titleWeight,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 199686,
        iteration = 0,
        screenState = 131026
      )
      2 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      3 -> TextComponents.text(
        text = "Админ-панель",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(24),
        fontStyle = null,
        fontWeight = null,
        fontFamily = AppFonts.titleFamily,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 1575942,
        iteration = 0,
        screenState = 130994
      )
      4 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      5 -> TextComponents.text(
        text = "Публикации",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(24),
        fontStyle = null,
        fontWeight = null,
        fontFamily = AppFonts.titleFamily,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 1575942,
        iteration = 0,
        screenState = 130994
      )
      6 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      7 -> TextComponents.text(
        text = "Пользователь",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(24),
        fontStyle = null,
        fontWeight = null,
        fontFamily = AppFonts.titleFamily,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 1575942,
        iteration = 0,
        screenState = 130994
      )
      8 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      9 -> TextComponents.text(
        text = "Пользователи",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(24),
        fontStyle = null,
        fontWeight = null,
        fontFamily = AppFonts.titleFamily,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 1575942,
        iteration = 0,
        screenState = 130994
      )
      10 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.textPrimary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      // Unlike hints 16 and 19, this hint passes `fontSize` 0L rather than a `ColorDefaults.sp`
      // value. It is drawn in the hint color.
      11 -> TextComponents.text(
        text = "Поиск по имени или email...",
        modifier = null,
        color = screenState.hint,
        fontSize = 0L,
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 6,
        iteration = 0,
        screenState = 131066
      )
      // This search icon has no content description and is tinted `textSecondary`. Branch 20 draws
      // the same vector with a modifier from `d_2.k` added.
      12 -> IconBox.icon(
        imageVector = AppUtils.searchIcon(),
        contentDescription = null,
        modifier = null,
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      13 -> {
        // Box-style layout node wrapping the icon
        val measurePolicy = BoxLayout.measurePolicy(Alignments.contentAlignment, false)
        val it = p1 as ComposerImpl
        val compositeKeyHash = it.compositeKeyHash
        val composition = it.currentCompositionLocalMap()
        val modifier = ModifierHelpers.materialize(p1 as Composer, ColorTokens.empty)
        val nodeFactory = NodeSetter.nodeFactory
        // The node is emitted only when the composer's applier is an `ApplierHolder`. For any
        // other applier, the branch calls `ComposeUtils.invalidApplier` and then throws
        // `NullPointerException` before a node is started.
        if (it.applier !is ApplierHolder) {
          ComposeUtils.invalidApplier()
          throw NullPointerException()
        }
        // The order matters here. `startReusableNode` opens the node group first. Then
        // `createNode` builds a fresh node from `nodeFactory` while inserting, and `useNode` takes
        // the existing node otherwise. The setters below need that node to be in place.
        it.startReusableNode()
        if (it.inserting) {
          it.createNode(nodeFactory)
        } else {
          it.useNode()
        }
        // The measure policy, local map and modifier each pass through `ComposeUtils.update` with
        // their own `NodeSetter`, in the same order on every call.
        ComposeUtils.update(p1 as Composer, measurePolicy, NodeSetter.setMeasurePolicy)
        ComposeUtils.update(p1 as Composer, composition, NodeSetter.setLocalMap)
        val setCompositeKeyHash = NodeSetter.setCompositeKeyHash
        // The key hash is pushed when inserting, or when the remembered value differs from
        // `compositeKeyHash`. An unchanged hash on a later call skips
        // `HashCombiner.updateKeyHash`.
        if (it.inserting || it.rememberedValue() != compositeKeyHash) {
          HashCombiner.updateKeyHash(compositeKeyHash, it, compositeKeyHash, setCompositeKeyHash)
        }
        ComposeUtils.update(p1 as Composer, modifier, NodeSetter.setModifier)
        // The icon is emitted after the node is opened and before `end(true)`, which places it
        // inside the box node.
        IconBox.icon(
          imageVector = ArrowIcons.downIcon(),
          contentDescription = "Прокрутить вниз",
          modifier = null,
          tint = screenState.accent,
          composer = p1 as Composer,
          activity = 48,
          iteration = 4
        )
        // `end(true)` closes the node group opened by `startReusableNode`, so it has to come after
        // the child icon.
        it.end(true)
      }
      // Close icons appear in branches 14, 23, 24 and 25. Branches 14 and 23 pass 18 to `d_2.k`,
      // branches 24 and 25 pass 16, and only branch 14 uses the accent tint.
      14 -> IconBox.icon(
        imageVector = AppHelpers.closeIcon(),
        contentDescription = "Сбросить фильтр",
        modifier = d_2.k(ColorTokens.empty, 18),
        tint = screenState.accent,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      15 -> {
        // Built once, then cached
        var addIcon = ColorDefaults.addIcon
        // `ColorDefaults.addIcon` is shared by every instance. The first call that finds it null
        // builds the vector and stores it, and each later call reuses that stored object.
        if (addIcon == null) {
          val builder = VectorBuilder("Filled.Add", false)
          val fillType = VectorDefaults.defaultFillType
          val fill = SolidFill(ColorValues.iconFill)
          // Tracing from (19,13), the path goes left to (13,13), down to (13,19), left to (11,19),
          // up to (11,13), left to (5,13), up to (5,11), right to (11,11), up to (11,5), right to
          // (13,5), down to (13,11), right to (19,11) and down to (19,13). The close then
          // completes a plus outline whose arms are 2 units thick.
          val path = PathBuilder(2)
          path.moveTo(19.0f, 13.0f)
          path.horizontalLineToRelative(-6.0f)
          path.verticalLineToRelative(6.0f)
          path.horizontalLineToRelative(-2.0f)
          path.verticalLineToRelative(-6.0f)
          path.horizontalLineTo(5.0f)
          path.verticalLineToRelative(-2.0f)
          path.horizontalLineToRelative(6.0f)
          path.verticalLineTo(5.0f)
          path.horizontalLineToRelative(2.0f)
          path.verticalLineToRelative(6.0f)
          path.horizontalLineToRelative(6.0f)
          path.verticalLineToRelative(2.0f)
          path.close()
          // Only `path.nodes` and the solid fill go into the builder. The built image is what gets
          // cached and drawn.
          VectorBuilder.addPath(builder, path.nodes, 0, fill)
          addIcon = builder.build()
          ColorDefaults.addIcon = addIcon
        }
        IconBox.icon(
          imageVector = addIcon,
          contentDescription = "Прикрепить",
          modifier = d_2.k(ColorTokens.empty, 20),
          tint = screenState.textSecondary,
          composer = p1 as Composer,
          activity = 432,
          iteration = 0
        )
      }
      // Hints 16 and 19 are identical apart from their text: both are size 14 and drawn in the
      // hint color.
      16 -> TextComponents.text(
        text = "Сообщение...",
        modifier = null,
        color = screenState.hint,
        fontSize = ColorDefaults.sp(14),
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 3078,
        iteration = 0,
        screenState = 131058
      )
      // Branches 17 and 18 are the two recording actions of the input bar. They share the same
      // `d_2.k` argument and the `textSecondary` tint but use different vectors and descriptions.
      17 -> IconBox.icon(
        imageVector = UiHelpers.videoNoteIcon(),
        contentDescription = "Записать кружок",
        modifier = d_2.k(ColorTokens.empty, 20),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      18 -> IconBox.icon(
        imageVector = VoiceIcons.micIcon(),
        contentDescription = "Голосовое сообщение",
        modifier = d_2.k(ColorTokens.empty, 20),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      19 -> TextComponents.text(
        text = "Поиск сообщений...",
        modifier = null,
        color = screenState.hint,
        fontSize = ColorDefaults.sp(14),
        fontStyle = null,
        fontWeight = null,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 3078,
        iteration = 0,
        screenState = 131058
      )
      20 -> IconBox.icon(
        imageVector = AppUtils.searchIcon(),
        contentDescription = null,
        modifier = d_2.k(ColorTokens.empty, 18),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      // Branches 21 and 22 step between search matches in the accent color. Branch 22 reuses
      // `ArrowIcons.downIcon`, the same vector as the icon inside branch 13's box.
      21 -> IconBox.icon(
        imageVector = LayoutUtils.previousIcon(),
        contentDescription = "Предыдущее совпадение",
        modifier = d_2.k(ColorTokens.empty, 20),
        tint = screenState.accent,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      22 -> IconBox.icon(
        imageVector = ArrowIcons.downIcon(),
        contentDescription = "Следующее совпадение",
        modifier = d_2.k(ColorTokens.empty, 20),
        tint = screenState.accent,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      23 -> IconBox.icon(
        imageVector = AppHelpers.closeIcon(),
        contentDescription = "Закрыть поиск",
        modifier = d_2.k(ColorTokens.empty, 18),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      24 -> IconBox.icon(
        imageVector = AppHelpers.closeIcon(),
        contentDescription = "Отменить редактирование",
        modifier = d_2.k(ColorTokens.empty, 16),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      25 -> IconBox.icon(
        imageVector = AppHelpers.closeIcon(),
        contentDescription = "Отменить ответ",
        modifier = d_2.k(ColorTokens.empty, 16),
        tint = screenState.textSecondary,
        composer = p1 as Composer,
        activity = 432,
        iteration = 0
      )
      26 -> {
        // Box-style layout node wrapping the icon
        val measurePolicy = BoxLayout.measurePolicy(Alignments.contentAlignment, false)
        val it = p1 as ComposerImpl
        val compositeKeyHash = it.compositeKeyHash
        val composition = it.currentCompositionLocalMap()
        val modifier = ModifierHelpers.materialize(p1 as Composer, ColorTokens.empty)
        val nodeFactory = NodeSetter.nodeFactory
        if (it.applier !is ApplierHolder) {
          ComposeUtils.invalidApplier()
          throw NullPointerException()
        }
        it.startReusableNode()
        if (it.inserting) {
          it.createNode(nodeFactory)
        } else {
          it.useNode()
        }
        ComposeUtils.update(p1 as Composer, measurePolicy, NodeSetter.setMeasurePolicy)
        ComposeUtils.update(p1 as Composer, composition, NodeSetter.setLocalMap)
        val setCompositeKeyHash = NodeSetter.setCompositeKeyHash
        if (it.inserting || it.rememberedValue() != compositeKeyHash) {
          HashCombiner.updateKeyHash(compositeKeyHash, it, compositeKeyHash, setCompositeKeyHash)
        }
        ComposeUtils.update(p1 as Composer, modifier, NodeSetter.setModifier)
        IconBox.icon(
          imageVector = LayoutUtils.backIcon(),
          contentDescription = "Назад",
          modifier = d_2.k(ColorTokens.empty, 20),
          tint = screenState.textPrimary,
          composer = p1 as Composer,
          activity = 432,
          iteration = 0
        )
        it.end(true)
      }
      // This log-screen title uses the same style as the title in branch 1.
      27 -> TextComponents.text(
        text = "Диагностические логи",
        modifier = null,
        color = screenState.textPrimary,
        fontSize = ColorDefaults.sp(17),
        fontStyle = null,
        fontWeight = CacheRepository.titleWeight,
        fontFamily = null,
        letterSpacing = 0L,
        textDecoration = null,
        textAlign = null,
        lineHeight = 0L,
        overflow = 0,
        softWrap = false,
        maxLines = 0,
        minLines = 0,
        onTextLayout = null,
        style = null,
        composer = p1 as Composer,
        activity = 199686,
        iteration = 0,
        screenState = 131026
      )
      // Branch 28 is the last explicit index. Its back icon uses `accent` instead of
      // `textPrimary`.
      28 -> IconBox.icon(
        imageVector = LayoutUtils.backIcon(),
        contentDescription = "Назад",
        modifier = null,
        tint = screenState.accent,
        composer = p1 as Composer,
        activity = 48,
        iteration = 4
      )
      else -> {
        // Built once, then cached
        var shareIcon = ColorDefaults.shareIcon
        // `ColorDefaults.shareIcon` is filled by the first call that reaches this branch and
        // reused afterwards. Every index above 28 or below 0 lands here, so all such instances
        // share one vector.
        if (shareIcon == null) {
          val builder = VectorBuilder("Filled.Share", false)
          val fillType = VectorDefaults.defaultFillType
          val fill = SolidFill(ColorValues.iconFill)
          // The traced end points show three round ends joined by straight lines. The path starts
          // at (18,16.08) and runs to (8.91,12.7). It rounds to (8.91,11.3) and lines up to
          // (15.96,7.19). It circles through (21,5), (18,2) and (15,5) around (18,5), then lines
          // to (8.04,9.81). It rounds through (3,12) and (6,15) around (6,12), lines to
          // (15.16,18.35), and circles through (18,21.92) and (20.92,19) back to the start around
          // (18,19).
          val path = Paths.startAt(18.0f, 16.08f)
          path.curveToRelative(-0.76f, 0.0f, -1.44f, 0.3f, -1.96f, 0.77f)
          path.lineTo(8.91f, 12.7f)
          path.curveToRelative(0.05f, -0.23f, 0.09f, -0.46f, 0.09f, -0.7f)
          // `reflectiveCurveToRelative` mirrors the previous control point. Because of that, each
          // round end needs only one full `curveToRelative` before its reflective steps.
          path.reflectiveCurveToRelative(-0.04f, -0.47f, -0.09f, -0.7f)
          path.lineToRelative(7.05f, -4.11f)
          path.curveToRelative(0.54f, 0.5f, 1.25f, 0.81f, 2.04f, 0.81f)
          path.curveToRelative(1.66f, 0.0f, 3.0f, -1.34f, 3.0f, -3.0f)
          path.reflectiveCurveToRelative(-1.34f, -3.0f, -3.0f, -3.0f)
          path.reflectiveCurveToRelative(-3.0f, 1.34f, -3.0f, 3.0f)
          path.curveToRelative(0.0f, 0.24f, 0.04f, 0.47f, 0.09f, 0.7f)
          path.lineTo(8.04f, 9.81f)
          path.curveTo(7.5f, 9.31f, 6.79f, 9.0f, 6.0f, 9.0f)
          path.curveToRelative(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f)
          path.reflectiveCurveToRelative(1.34f, 3.0f, 3.0f, 3.0f)
          path.curveToRelative(0.79f, 0.0f, 1.5f, -0.31f, 2.04f, -0.81f)
          path.lineToRelative(7.12f, 4.16f)
          path.curveToRelative(-0.05f, 0.21f, -0.08f, 0.43f, -0.08f, 0.65f)
          path.curveToRelative(0.0f, 1.61f, 1.31f, 2.92f, 2.92f, 2.92f)
          path.curveToRelative(1.61f, 0.0f, 2.92f, -1.31f, 2.92f, -2.92f)
          path.reflectiveCurveToRelative(-1.31f, -2.92f, -2.92f, -2.92f)
          path.close()
          VectorBuilder.addPath(builder, path.nodes, 0, fill)
          shareIcon = builder.build()
          ColorDefaults.shareIcon = shareIcon
        }
        // Unlike the add icon in branch 15, this icon gets no modifier and passes 48 and 4, like
        // the back icons do.
        IconBox.icon(
          imageVector = shareIcon,
          contentDescription = "Поделиться",
          modifier = null,
          tint = screenState.accent,
          composer = p1 as Composer,
          activity = 48,
          iteration = 4
        )
      }
    }
  }
}
