/*
 * Wraps two consultation endpoints on the shared HTTP client: create POSTs the request as the body
 * and decodes the created record, while listMy GETs the caller's own records and decodes them as a
 * list.
 */
package com.midedor.shared.data.api

import com.midedor.shared.wire.dto.ConsultationRequestDto
import com.midedor.shared.wire.dto.CreateConsultationRequest
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class ConsultationApi(
    private val apiClient: ApiClient,
) {
    suspend fun create(request: CreateConsultationRequest): ConsultationRequestDto =
        apiClient.httpClient
            .post("/api/v1/consultations") {
                setBody(request)
            }.body()

    suspend fun listMy(): List<ConsultationRequestDto> =
        apiClient.httpClient
            .get("/api/v1/consultations/my")
            .body()
}
