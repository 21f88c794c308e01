/*
 * Renders a full-width design-system button as a clickable Material 3 Surface, picking background
 * and content colors from the style and the theme and fading them when disabled. The click lambda
 * and the semantics block read the same enabled and loading flags, so presses are dropped and the
 * node is marked disabled in exactly the same cases.
 */
package com.midedor.designsystem.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.MarTheme
import com.midedor.designsystem.ShapeTokens

/**
 * Основная кнопка дизайн-системы.
 *
 *   • Три стиля: primary / secondary / text + вариант danger. Реализовано через
 *     [MarButtonStyle] + цвет из [MarTheme.colors.error] для опасных действий.
 *   • Hit-area ≥ 48dp (минимальная высота кнопки = 48dp,  ширина на всю доступную).
 *   • TalkBack озвучивает текст + ("загрузка" / "отключено").
 *   • Загрузка блокирует повторные нажатия.
 *
 * В состоянии загрузки перед лейблом показывается спиннер.
 */
@Composable
public fun MarButton(
	text: String,
	onClick: () -> Unit,
	modifier: Modifier = Modifier,
	style: MarButtonStyle = MarButtonStyle.PRIMARY,
	isLoading: Boolean = false,
	isEnabled: Boolean = true,
) {
	val colors = MarTheme.colors
	
	// Each style maps to a background and content color pair; TEXT has a transparent fill, so only
	// its primary-colored label shows.
	val (background, onBackground) = when (style) {
		MarButtonStyle.PRIMARY -> colors.primary to Color.White
		MarButtonStyle.SECONDARY -> colors.surface to colors.primary
		MarButtonStyle.TEXT -> Color.Transparent to colors.primary
		MarButtonStyle.DANGER -> colors.error to Color.White
	}
	// Only disabling fades the colors, not loading: a primary button's fill drops to 40% opacity
	// while its label keeps 60%, leaving the text stronger than the fill.
	val effectiveBg = if (isEnabled) background else background.copy(alpha = 0.4f)
	val effectiveFg = if (isEnabled) onBackground else onBackground.copy(alpha = 0.6f)
	
	// The loading suffix goes only into the spoken label; the visible Text always shows the plain
	// text.
	val a11yLabel = if (isLoading) "$text, загрузка" else text
	
	// The Surface is never given enabled = false, so the lambda filters presses itself by
	// returning early.
	Surface(
		onClick = {
			if (!isEnabled || isLoading) return@Surface
			onClick()
		},
		modifier = modifier
			.fillMaxWidth()
			.heightIn(min = 48.dp)
			.semantics(mergeDescendants = true) {
				role = Role.Button
				contentDescription = a11yLabel
				if (!isEnabled || isLoading) disabled()
				// A polite live region has the changed label announced when loading starts,
				// without cutting off speech already in progress.
				if (isLoading) liveRegion = LiveRegionMode.Polite
			},
		shape = ShapeTokens.Button,
		color = effectiveBg,
		border = if (style == MarButtonStyle.SECONDARY) {
			// SECONDARY fills with the surface color, so this 1dp primary outline is what
			// separates it from the surrounding background.
			BorderStroke(1.dp, colors.primary)
		} else {
			null
		},
	) {
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.padding(vertical = 14.dp),
			horizontalArrangement = Arrangement.Center,
			verticalAlignment = Alignment.CenterVertically,
		) {
			// The spinner and its 8dp gap sit before the label inside the centered Row and share
			// effectiveFg, so they fade together with the text.
			if (isLoading) {
				CircularProgressIndicator(
					modifier = Modifier.size(16.dp),
					color = effectiveFg,
					strokeWidth = 2.dp,
				)
				Spacer(Modifier.width(8.dp))
			}
			Text(
				text = text,
				color = effectiveFg,
			)
		}
	}
}
