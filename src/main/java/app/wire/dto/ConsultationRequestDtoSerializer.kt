/*
 * Turns ConsultationRequestDto into an encoder's element stream and back, by hand, in the form the
 * serialization plugin generates. The descriptor fixes eleven indexed elements, and
 * childSerializers, deserialize and serialize all address fields by those same indices. Decoding
 * tracks which elements arrived in a bit mask, rejects input that lacks any required field, and
 * fills absent optional fields with their defaults. Encoding leaves out optional fields that hold
 * their default unless the format asks for defaults.
 */
package app.wire.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
object ConsultationRequestDtoSerializer : GeneratedSerializer<ConsultationRequestDto> {
    /**
     * Element order sets the index that every other member uses. The flag true marks the four
     * optional fields (preferredDate, message, status and adminNotes), which may be absent from
     * input.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.ConsultationRequestDto", this, 11).also {
            it.addElement("id", false)
            it.addElement("userId", false)
            it.addElement("name", false)
            it.addElement("contact", false)
            it.addElement("preferredDate", true)
            it.addElement("topic", false)
            it.addElement("message", true)
            it.addElement("status", true)
            it.addElement("adminNotes", true)
            it.addElement("createdAt", false)
            it.addElement("updatedAt", false)
        }

    override fun childSerializers(): Array<KSerializer<*>> {
        val t = kotlinx.serialization.internal.StringSerializer
        // Holds one serializer per index in descriptor order; only indices 4, 6 and 8 are
        // nullable, so status is optional but never null.
        return arrayOf(t, t, t, t, t.nullable, t, t.nullable, t, t.nullable, t, t)
    }

    override fun deserialize(decoder: Decoder): ConsultationRequestDto {
        val cDecoder = decoder.beginStructure(descriptor)
        var id: String? = null
        var userId: String? = null
        var name: String? = null
        var contact: String? = null
        var preferredDate: String? = null
        var topic: String? = null
        var message: String? = null
        var status: String? = null
        var adminNotes: String? = null
        var createdAt: String? = null
        var updatedAt: String? = null
        var bitMask: Int
        // In sequential mode the decoder delivers every element in index order, so all eleven are
        // read and the mask gets all eleven bits, 2047.
        if (cDecoder.decodeSequentially()) {
            id = cDecoder.decodeStringElement(descriptor, 0);
            userId = cDecoder.decodeStringElement(descriptor, 1);
            name = cDecoder.decodeStringElement(descriptor, 2);
            contact = cDecoder.decodeStringElement(descriptor, 3)
            preferredDate = cDecoder.decodeNullableSerializableElement(
                descriptor,
                4,
                kotlinx.serialization.internal.StringSerializer,
                null
            );
            topic = cDecoder.decodeStringElement(descriptor, 5)
            message = cDecoder.decodeNullableSerializableElement(
                descriptor,
                6,
                kotlinx.serialization.internal.StringSerializer,
                null
            );
            status = cDecoder.decodeStringElement(descriptor, 7)
            adminNotes = cDecoder.decodeNullableSerializableElement(
                descriptor,
                8,
                kotlinx.serialization.internal.StringSerializer,
                null
            )
            createdAt = cDecoder.decodeStringElement(descriptor, 9);
            updatedAt = cDecoder.decodeStringElement(descriptor, 10)
            bitMask = 0b11111111111
        } else {
            var readFully = true
            bitMask = 0
            // Elements may come in any order or be skipped; the loop ends when decodeElementIndex
            // returns -1, and an index outside 0 to 10 throws UnknownFieldException.
            while (readFully) {
                val index = cDecoder.decodeElementIndex(descriptor)
                when (index) {
                    -1 -> readFully = false
                    0 -> {
                        // Each branch sets the bit matching its index, 1 shl index, so the mask
                        // records which fields were seen; a repeated field just overwrites the
                        // value.
                        id = cDecoder.decodeStringElement(descriptor, 0); bitMask = bitMask or 0b1
                    }
                    1 -> {
                        userId = cDecoder.decodeStringElement(descriptor, 1); bitMask = bitMask or 0b10
                    }
                    2 -> {
                        name = cDecoder.decodeStringElement(descriptor, 2); bitMask = bitMask or 0b100
                    }
                    3 -> {
                        contact = cDecoder.decodeStringElement(descriptor, 3); bitMask = bitMask or 0b1000
                    }
                    4 -> {
                        // The current value is passed as the previous one, so for a repeated key
                        // the decoder receives what was read before.
                        preferredDate = cDecoder.decodeNullableSerializableElement(
                            descriptor,
                            4,
                            kotlinx.serialization.internal.StringSerializer,
                            preferredDate
                        ); bitMask = bitMask or 0b10000
                    }
                    5 -> {
                        topic = cDecoder.decodeStringElement(descriptor, 5); bitMask = bitMask or 0b100000
                    }
                    6 -> {
                        message = cDecoder.decodeNullableSerializableElement(
                            descriptor,
                            6,
                            kotlinx.serialization.internal.StringSerializer,
                            message
                        ); bitMask = bitMask or 0b1000000
                    }
                    7 -> {
                        status = cDecoder.decodeStringElement(descriptor, 7); bitMask = bitMask or 0b10000000
                    }
                    8 -> {
                        adminNotes = cDecoder.decodeNullableSerializableElement(
                            descriptor,
                            8,
                            kotlinx.serialization.internal.StringSerializer,
                            adminNotes
                        ); bitMask = bitMask or 0b100000000
                    }
                    9 -> {
                        createdAt = cDecoder.decodeStringElement(descriptor, 9); bitMask = bitMask or 0b1000000000
                    }
                    10 -> {
                        updatedAt = cDecoder.decodeStringElement(
                            descriptor,
                            10
                        ); bitMask = bitMask or 0b10000000000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the structure before validation, so the whole object has been read even when a
        // required field then turns out to be missing.
        cDecoder.endStructure(descriptor)
        // A missing required field (bits 0-3, 5, 9 and 10, 1583) throws MissingFieldException; a
        // missing status takes its default, "pending".
        if ((bitMask and 1583) != 1583) throwMissingFieldException(bitMask, 1583, descriptor)
        // For example, input without topic leaves bit 5 (32) clear, so the mask and 1583 gives
        // 1551 and the check above throws. Past that check every required variable has been set,
        // so the non-null assertions hold, while absent optional strings stay null.
        return ConsultationRequestDto(
            id!!,
            userId!!,
            name!!,
            contact!!,
            preferredDate,
            topic!!,
            message,
            status ?: "pending",
            adminNotes,
            createdAt!!,
            updatedAt!!
        )
    }

    /**
     * Required elements are always written, in index order.
     */
    override fun serialize(encoder: Encoder, value: ConsultationRequestDto) {
        val cEncoder = encoder.beginStructure(descriptor)
        cEncoder.encodeStringElement(descriptor, 0, value.id);
        cEncoder.encodeStringElement(descriptor, 1, value.userId);
        cEncoder.encodeStringElement(descriptor, 2, value.name);
        cEncoder.encodeStringElement(descriptor, 3, value.contact)
        // Optional elements are written only when the encoder asks for defaults or the value
        // differs from its default, which is null here and "pending" for status at index 7; an
        // omitted element decodes back to that same default.
        if (cEncoder.shouldEncodeElementDefault(descriptor, 4) || value.preferredDate != null) {
            cEncoder.encodeNullableSerializableElement(
                descriptor,
                4,
                kotlinx.serialization.internal.StringSerializer,
                value.preferredDate
            )
        }
        cEncoder.encodeStringElement(descriptor, 5, value.topic)
        if (cEncoder.shouldEncodeElementDefault(descriptor, 6) || value.message != null) {
            cEncoder.encodeNullableSerializableElement(
                descriptor,
                6,
                kotlinx.serialization.internal.StringSerializer,
                value.message
            )
        }
        // A status of "pending" is left out by default, and deserialize restores it through its
        // fallback, so the value survives the round trip.
        if (cEncoder.shouldEncodeElementDefault(descriptor, 7) || value.status != "pending") {
            cEncoder.encodeStringElement(
                descriptor,
                7,
                value.status
            )
        }
        if (cEncoder.shouldEncodeElementDefault(
                descriptor,
                8
            ) || value.adminNotes != null
        ) {
            cEncoder.encodeNullableSerializableElement(
                descriptor,
                8,
                kotlinx.serialization.internal.StringSerializer,
                value.adminNotes
            )
        }
        cEncoder.encodeStringElement(descriptor, 9, value.createdAt);
        cEncoder.encodeStringElement(descriptor, 10, value.updatedAt)
        cEncoder.endStructure(descriptor)
    }
}
