package com.midedor.designsystem.components

/**
 * Стили кнопки [MarButton].
 */
public enum class MarButtonStyle {
	/**
	 * DANGER takes the theme error colour with white content.
	 */
	PRIMARY, SECONDARY, TEXT, DANGER
}
