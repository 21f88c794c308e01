/*
 * Holds the legal page addresses as compile-time string constants; each is a complete HTTPS
 * address, used as is with nothing to fill in.
 */
package com.midedor.app.ui.legal

/**
 * URL legal-страниц.
 */
object LegalUrls {
    const val PERSONAL_DATA_POLICY = "https://app.example/legal/personal-data"
    const val CONSENT_PERSONAL_DATA = "https://app.example/legal/consent"
    const val USER_RIGHTS_152 = "https://app.example/legal/user-rights"
    const val PRIVACY_POLICY = "https://app.example/legal/privacy"
    const val TERMS_OF_SERVICE = "https://app.example/legal/terms"
}
