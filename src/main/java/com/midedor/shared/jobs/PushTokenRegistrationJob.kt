package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Push Token Registration Job
 *
 * Регистрирует push токен устройства.
 * По умолчанию ключ идемпотентности строится из токена.
 */
@Serializable
@SerialName("push_token_registration")
data class PushTokenRegistrationJob(
    val token: String,
    val deviceId: String,
    val deviceName: String,
    override val priority: JobPriority = JobPriority.HIGH,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = "push_token_$token"
) : Job
