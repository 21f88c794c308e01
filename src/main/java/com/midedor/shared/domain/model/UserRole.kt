package com.midedor.shared.domain.model

enum class UserRole {
    USER,
    ADMIN,
    MODERATOR,
    DOCTOR,
    VERIFIED,
    PENDING,
    BLOCKED;

    companion object {
        /**
         * Case-insensitive match; any unrecognised or empty value falls back to USER.
         */
        fun fromString(value: String?): UserRole =
            entries.firstOrNull { it.name.equals(value, ignoreCase = true) } ?: USER
    }
}
