/*
 * Serializable device details in which every field is optional and null when absent.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceInfoDto(
    val platform: String? = null,
    val osVersion: String? = null,
    val appVersion: String? = null,
    val deviceName: String? = null,
)
