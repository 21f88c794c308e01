package com.midedor.app.feature.auth.ui

/**
 * Private at file level, so only code in this file can use it.
 */
private data class FaqItem(
    val question: String,
    val answer: String,
)
