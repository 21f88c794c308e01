package com.midedor.app.viewmodel

/**
 * Состояния экрана настройки PIN
 */
enum class PinSetupStep {
    NONE,           // PIN не включен
    ENTER_PIN,      // Ввод нового PIN
    CONFIRM_PIN     // Подтверждение PIN
}
