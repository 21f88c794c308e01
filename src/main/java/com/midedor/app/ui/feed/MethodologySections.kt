package com.midedor.app.ui.feed

/** MethodologySections — structural breakdown of a methodology body. */
data class MethodologySections(
    val intro: String,
    val credentials: List<String>,   // bullets from the 🔹 section
    val collaboration: List<String>, // bullets from the ✅ section
    val reviewsCTA: String,          // text after the 📖 glyph
    val credo: String,               // text after the 💎 glyph
    val antiPrinciples: List<String>,// bullets from the ✕ section
    val closing: String,             // text after the ✨ glyph
    val bookCall: String,            // text after the 💚 glyph
)
