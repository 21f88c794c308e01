/*
 * Turns the server's version response into an UpdateRequirement and publishes it through a state
 * flow, alongside the Android video encoding config from the same response. The requirement flow
 * starts as Ok and the encoding flow starts as null until check succeeds.
 */
package com.midedor.app.feature.version

import com.midedor.shared.data.api.dto.AndroidVideoEncodingConfig

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Хранит результат сравнения версии приложения с требованиями сервера и последнюю
 * конфигурацию кодирования видео для Android из того же ответа.
 */
class MinVersionCheck(
    private val fetcher: VersionFetcher,
) {
    private val _requirement =
        MutableStateFlow<UpdateRequirement>(UpdateRequirement.Ok)
    val requirement: StateFlow<UpdateRequirement> = _requirement

    private val _androidVideoEncoding = MutableStateFlow<AndroidVideoEncodingConfig?>(null)
    val androidVideoEncoding: StateFlow<AndroidVideoEncodingConfig?> = _androidVideoEncoding

    suspend fun check(currentVersion: String) {
        // If the fetch throws or returns null, the method returns early and both flows keep their
        // previous values.
        val response = runCatching { fetcher.fetch() }.getOrNull() ?: return

        val v = response.android
        _requirement.value =
            when {
                VersionCompare.lessThan(currentVersion, v.blockBelow) ->
                    UpdateRequirement.HardBlock(recommended = v.recommended)

                VersionCompare.lessThan(currentVersion, v.min) ->
                    UpdateRequirement.Soft(recommended = v.recommended)

                VersionCompare.lessThan(currentVersion, v.recommended) ->
                    UpdateRequirement.RecommendedUpdate(recommended = v.recommended)

                else -> UpdateRequirement.Ok
            }
        // Only a non-null config overwrites the stored one, so a response without this section
        // keeps the previous config.
        response.videoEncoding?.android?.let { _androidVideoEncoding.value = it }
    }
}
