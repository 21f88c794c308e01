/*
 * Converts ChannelPermissionsDto to and from a structure of six optional booleans using
 * kotlinx.serialization. deserialize reads whatever elements the decoder supplies and records
 * which ones arrived in a bitmask. It then passes that mask to the DTO constructor along with the
 * values. serialize writes each element unless the encoder skips defaults and the value is the one
 * this code leaves out.
 */
package app.chat.ws

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object ChannelPermissionsDtoSerializer : GeneratedSerializer<ChannelPermissionsDto> {
    /**
     * The element order fixes indices 0 to 5, which both deserialize and serialize use, so
     * reordering these changes which field each index reads and writes.
     */
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.example.shared.wire.ws.ChannelPermissionsDto") {
            element("canSendText", Boolean.serializer().descriptor, isOptional = true)
            element("canSendVoice", Boolean.serializer().descriptor, isOptional = true)
            element("canSendVideo", Boolean.serializer().descriptor, isOptional = true)
            element("canReact", Boolean.serializer().descriptor, isOptional = true)
            element("isMuted", Boolean.serializer().descriptor, isOptional = true)
            element("isMember", Boolean.serializer().descriptor, isOptional = true)
        }

    /**
     * One Boolean serializer per descriptor element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        Boolean.serializer(), Boolean.serializer(), Boolean.serializer(),
        Boolean.serializer(), Boolean.serializer(), Boolean.serializer(),
    )

    override fun deserialize(decoder: Decoder): ChannelPermissionsDto {
        val desc = descriptor
        val composite = decoder.beginStructure(desc)
        // False is only a placeholder for absent elements; the bit in seen, not this value, tells
        // the constructor whether the element was read.
        var canSendText = false; var canSendVoice = false; var canSendVideo = false
        var canReact = false; var isMuted = false; var isMember = false
        // Bit i set means element i was present; missing ones take the constructor's defaults.
        var seen = 0
        // A decoder that reports sequential decoding supplies every element in index order, so all
        // six are read without asking for indices.
        if (composite.decodeSequentially()) {
            canSendText  = composite.decodeBooleanElement(desc, 0)
            canSendVoice = composite.decodeBooleanElement(desc, 1)
            canSendVideo = composite.decodeBooleanElement(desc, 2)
            canReact     = composite.decodeBooleanElement(desc, 3)
            isMuted      = composite.decodeBooleanElement(desc, 4)
            isMember     = composite.decodeBooleanElement(desc, 5)
            seen = 0b111111
        } else {
            // Otherwise elements may arrive in any order or not at all; loop until the decoder
            // signals the end.
            while (true) {
                when (val i = composite.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break
                    // Each branch sets bit 1 shl index; for input holding only canReact and
                    // isMember, seen ends as 8 or 32 = 40, binary 101000.
                    0 -> { canSendText  = composite.decodeBooleanElement(desc, 0); seen = seen or 1 }
                    1 -> { canSendVoice = composite.decodeBooleanElement(desc, 1); seen = seen or 2 }
                    2 -> { canSendVideo = composite.decodeBooleanElement(desc, 2); seen = seen or 4 }
                    3 -> { canReact     = composite.decodeBooleanElement(desc, 3); seen = seen or 8 }
                    4 -> { isMuted      = composite.decodeBooleanElement(desc, 4); seen = seen or 16 }
                    5 -> { isMember     = composite.decodeBooleanElement(desc, 5); seen = seen or 32 }
                    else -> throw UnknownFieldException(i)
                }
            }
        }
        // Both decoding paths reach this before the DTO is built.
        composite.endStructure(desc)
        return ChannelPermissionsDto(
            seen, canSendText, canSendVoice, canSendVideo, canReact, isMuted, isMember,
        )
    }

    /**
     * An element is written when the encoder asks for defaults, or when its value differs from the
     * omitted one: true for canSendText, canSendVoice, canReact and isMember, false for the other
     * two.
     */
    override fun serialize(encoder: Encoder, value: ChannelPermissionsDto) {
        val desc = descriptor
        val out = encoder.beginStructure(desc)
        // With defaults not encoded, canSendText = true writes nothing, while false writes the
        // element.
        if (out.shouldEncodeElementDefault(desc, 0) || !value.canSendText)
            out.encodeBooleanElement(desc, 0, value.canSendText)
        if (out.shouldEncodeElementDefault(desc, 1) || !value.canSendVoice)
            out.encodeBooleanElement(desc, 1, value.canSendVoice)
        // Reversed test: canSendVideo, like isMuted, is written only when true unless defaults are
        // requested.
        if (out.shouldEncodeElementDefault(desc, 2) || value.canSendVideo)
            out.encodeBooleanElement(desc, 2, value.canSendVideo)
        if (out.shouldEncodeElementDefault(desc, 3) || !value.canReact)
            out.encodeBooleanElement(desc, 3, value.canReact)
        if (out.shouldEncodeElementDefault(desc, 4) || value.isMuted)
            out.encodeBooleanElement(desc, 4, value.isMuted)
        if (out.shouldEncodeElementDefault(desc, 5) || !value.isMember)
            out.encodeBooleanElement(desc, 5, value.isMember)
        out.endStructure(desc)
    }
}
