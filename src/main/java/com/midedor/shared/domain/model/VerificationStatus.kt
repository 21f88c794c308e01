package com.midedor.shared.domain.model

enum class VerificationStatus {
    PENDING,
    VERIFIED,
    REJECTED;

    companion object {
        /**
         * Case-insensitive match; any unrecognised or empty value falls back to PENDING.
         */
        fun fromString(value: String?): VerificationStatus =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: PENDING
    }
}
