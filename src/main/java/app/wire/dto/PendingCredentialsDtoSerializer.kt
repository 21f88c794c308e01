/*
 * Converts PendingCredentialsDto to and from kotlinx.serialization formats, where it carries one
 * optional boolean, hasPendingPassword. The descriptor declares that single element at index 0.
 * deserialize reads it either in one sequential pass or by index until DECODE_DONE, then builds
 * the DTO from a presence mask plus the value. serialize leaves the element out when it is false,
 * unless the format asks for defaults.
 */
package app.wire.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object PendingCredentialsDtoSerializer : GeneratedSerializer<PendingCredentialsDto> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.example.shared.wire.dto.PendingCredentialsDto") {
            element<Boolean>("hasPendingPassword", isOptional = true)
        }

    /**
     * The order must match the descriptor, so index 0 is the Boolean serializer.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Boolean.serializer())

    override fun deserialize(decoder: Decoder): PendingCredentialsDto {
        val dec = decoder.beginStructure(descriptor)
        var i0: Boolean? = null
        // A format that returns true here supplies every element in descriptor order, so index 0
        // is read directly without asking for indices.
        if (dec.decodeSequentially()) {
            i0 = dec.decodeBooleanElement(descriptor, 0)
        } else {
            while (true) {
                val index = dec.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                i0 = when (index) {
                    0 -> dec.decodeBooleanElement(descriptor, 0)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // This closes the structure opened by beginStructure and must run only after all elements
        // have been consumed.
        dec.endStructure(descriptor)
        // A missing hasPendingPassword leaves bit 0 of the mask unset and yields false, which
        // matches its optional element.
        return PendingCredentialsDto(
            if (i0 != null) 1 else 0,
            i0 ?: false,
        )
    }

    override fun serialize(encoder: Encoder, value: PendingCredentialsDto) {
        val enc = encoder.beginStructure(descriptor)
        // The default (false) is written only when the format asks for defaults
        if (enc.shouldEncodeElementDefault(descriptor, 0) || value.hasPendingPassword != false) enc.encodeBooleanElement(descriptor, 0, value.hasPendingPassword)
        enc.endStructure(descriptor)
    }
}
