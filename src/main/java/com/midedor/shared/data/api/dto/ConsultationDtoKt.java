/*
 * Empty final class; it declares no fields or methods.
 */
package com.midedor.shared.data.api.dto;

public final class ConsultationDtoKt {
}
