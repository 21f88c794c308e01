package com.midedor.app.feature.version

/**
 * Classificazione dell'aggiornamento richiesto.
 */
sealed interface UpdateRequirement {
    /** Nessun aggiornamento richiesto. */
    data object Ok : UpdateRequirement
    /** Aggiornamento consigliato verso [recommended]. */
    data class RecommendedUpdate(val recommended: String) : UpdateRequirement
    /** Aggiornamento soft verso [recommended]. */
    data class Soft(val recommended: String) : UpdateRequirement
    /** Aggiornamento bloccante verso [recommended]. */
    data class HardBlock(val recommended: String) : UpdateRequirement
}
