package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.ReactionEmojisKt

/** The quick reaction set shown by the bubble pickers, in picker order. */
val QUICK_EMOJIS: List<String> = ReactionEmojisKt.getREACTION_QUICK_SET()
