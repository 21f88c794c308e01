/*
 * Describes the client device; every field is optional and defaults to null.
 */
package com.midedor.shared.domain.model

data class DeviceInfo(
    val platform: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val deviceName: String? = null,
)
