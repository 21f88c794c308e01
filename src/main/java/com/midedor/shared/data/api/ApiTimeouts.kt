package com.midedor.shared.data.api

/**
 * Таймаут КОРОТКИХ запросов (логин, профиль, синк, мутации), мс.
 */
const val SHORT_REQUEST_TIMEOUT_MS = 25_000L
