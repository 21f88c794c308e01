package com.midedor.app.ui.theme

import com.midedor.designsystem.CalmSpeechColors
import com.midedor.designsystem.darkCalmSpeechColors

/** Alias for the design system's dark [CalmSpeechColors]. */
val DarkCalmSpeechColors: CalmSpeechColors = darkCalmSpeechColors
