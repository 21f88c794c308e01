package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Agrega o quita una reacción emoji a un mensaje.
 *
 * @property idempotencyKey Formato por defecto: "${messageId}_${emoji}_${add|remove}"
 *
 * ## Serialización polimórfica
 * [@SerialName("reaction")] identifica el subtipo al serializar.
 */
@Serializable
@SerialName("reaction")
data class ReactionJob(
    val messageId: String,
    val channelId: String,
    val emoji: String,
    /** true: agregar reacción. false: quitar reacción. */
    val add: Boolean,
    override val priority: JobPriority = JobPriority.LOW,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 5,
    override val idempotencyKey: String? = "${messageId}_${emoji}_${if (add) "add" else "remove"}",
) : Job
