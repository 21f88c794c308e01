package com.midedor.shared.domain.usecase.consultation

import com.midedor.shared.data.api.ConsultationApi
import com.midedor.shared.wire.dto.ConsultationRequestDto
import com.midedor.shared.wire.dto.CreateConsultationRequest

/**
 * Use case for creating a consultation request.
 * Validates input and creates a consultation request via the API.
 */
class CreateConsultationUseCase(
    private val consultationApi: ConsultationApi
) {

    /**
     * Submit a consultation request.
     * @param name User's name
     * @param contact Contact information
     * @param topic Topic of the consultation
     * @param message Optional additional message
     * @param preferredDate Optional preferred consultation date
     * @return Result with created ConsultationRequestDto or error
     */
    suspend operator fun invoke(
        name: String,
        contact: String,
        topic: String,
        message: String? = null,
        preferredDate: String? = null
    ): Result<ConsultationRequestDto> {
        // Checks run in order name, contact, topic, so only the first blank field is reported.
        // Whitespace-only values count as blank, so the trimmed values sent below are never empty.
        if (name.isBlank()) {
            return Result.failure(IllegalArgumentException("Name cannot be blank"))
        }
        if (contact.isBlank()) {
            return Result.failure(IllegalArgumentException("Contact cannot be blank"))
        }
        if (topic.isBlank()) {
            return Result.failure(IllegalArgumentException("Topic cannot be blank"))
        }

        // Building the request and the API call both sit inside the try, so any exception returns
        // as a failed Result instead of being thrown to the caller.
        return try {
            // A blank message or preferredDate becomes null. The message is trimmed but the date
            // is sent untrimmed.
            val request = CreateConsultationRequest(
                name = name.trim(),
                contact = contact.trim(),
                topic = topic.trim(),
                message = message?.trim()?.takeIf { it.isNotBlank() },
                preferredDate = preferredDate?.takeIf { it.isNotBlank() }
            )
            val response = consultationApi.create(request)
            Result.success(response)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
