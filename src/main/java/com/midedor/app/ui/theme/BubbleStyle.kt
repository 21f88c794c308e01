package com.midedor.app.ui.theme

/** Message rendering style: rounded bubbles or ribbons. */
enum class BubbleStyle { BUBBLE, RIBBON }
