/*
 * Converts PostAuthor to and from kotlinx.serialization formats under the serial name
 * com.example.shared.wire.dto.PostAuthorDto. It has required string id and name and optional
 * nullable avatarUrl and role. The descriptor, childSerializers and the element indices 0 to 3
 * used in deserialize and serialize must all stay in the same order. deserialize collects each
 * element into a local, either sequentially or by index, then builds PostAuthor. serialize always
 * writes id and name, and writes the optional pair only when non-null or when the format encodes
 * defaults.
 */
package app.wire.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object PostAuthorDtoSerializer : GeneratedSerializer<PostAuthor> {
    override val descriptor: SerialDescriptor =
        buildClassSerialDescriptor("com.example.shared.wire.dto.PostAuthorDto") {
            element<String>("id", isOptional = false)
            element<String>("name", isOptional = false)
            element<String?>("avatarUrl", isOptional = true)
            element<String?>("role", isOptional = true)
        }

    /**
     * Entries 2 and 3 are nullable, so an explicit null in the input decodes as null rather than
     * failing.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer().nullable,
        String.serializer().nullable,
    )

    override fun deserialize(decoder: Decoder): PostAuthor {
        val dec = decoder.beginStructure(descriptor)
        var i0: String? = null
        var i1: String? = null
        var i2: String? = null
        var i3: String? = null
        if (dec.decodeSequentially()) {
            i0 = dec.decodeStringElement(descriptor, 0)
            i1 = dec.decodeStringElement(descriptor, 1)
            // In sequential mode each element is read exactly once, so null is passed as the
            // previous value.
            i2 = dec.decodeNullableSerializableElement(descriptor, 2, String.serializer(), null)
            i3 = dec.decodeNullableSerializableElement(descriptor, 3, String.serializer(), null)
        } else {
            while (true) {
                when (val index = dec.decodeElementIndex(descriptor)) {
                    DECODE_DONE -> break
                    // Each index stores into its own local, so fields may arrive in any order, and
                    // a repeated key keeps the last value read.
                    0 -> i0 = dec.decodeStringElement(descriptor, 0)
                    1 -> i1 = dec.decodeStringElement(descriptor, 1)
                    2 -> i2 = dec.decodeNullableSerializableElement(descriptor, 2, String.serializer(), i2)
                    3 -> i3 = dec.decodeNullableSerializableElement(descriptor, 3, String.serializer(), i3)
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        dec.endStructure(descriptor)
        // id and name have no defaults, so input lacking either leaves i0 or i1 null and the !!
        // below throws.
        return PostAuthor(
            i0!!,
            i1!!,
            i2,
            i3,
        )
    }

    override fun serialize(encoder: Encoder, value: PostAuthor) {
        val enc = encoder.beginStructure(descriptor)
        enc.encodeStringElement(descriptor, 0, value.id)
        enc.encodeStringElement(descriptor, 1, value.name)
        // An absent avatarUrl decodes as null, so skipping a null here still round-trips to the
        // same value; role follows the same rule.
        if (enc.shouldEncodeElementDefault(descriptor, 2) || value.avatarUrl != null) enc.encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.avatarUrl)
        if (enc.shouldEncodeElementDefault(descriptor, 3) || value.role != null) enc.encodeNullableSerializableElement(descriptor, 3, String.serializer(), value.role)
        enc.endStructure(descriptor)
    }
}
