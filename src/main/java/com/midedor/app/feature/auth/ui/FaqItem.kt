package com.midedor.app.feature.auth.ui

/**
 * A question and its answer in the pending-verification FAQ.
 */
internal data class FaqItem(
    val question: String,
    val answer: String,
)
