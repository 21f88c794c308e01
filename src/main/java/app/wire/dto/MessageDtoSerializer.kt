/*
 * Converts MessageDto to and from any kotlinx.serialization format as a structure of 23 indexed
 * elements. The descriptor fixes each element's name, its index and whether it may be absent.
 * childSerializers, the decode branches and the encode calls all depend on those same indices.
 * Decoding takes elements in whatever order the format supplies them, records which ones arrived
 * in a bitmask, and passes that mask with the raw values to MessageDto's constructor. Encoding
 * writes the five required elements every time and skips each optional one that holds its default,
 * unless the encoder asks for defaults.
 */
package app.wire.dto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.IntSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object MessageDtoSerializer : GeneratedSerializer<MessageDto> {
    /**
     * 23 is the element count. Each addElement below takes the next index, starting at 0.
     * Reordering these lines renumbers every element, and the same order must then hold in
     * childSerializers, in the when branches of deserialize and in serialize.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.MessageDto", this, 23)
            .apply {
                // The second argument marks an element as optional. id, channelId, senderId,
                // createdAt and clientNonce pass false, and they are the only elements that
                // serialize writes without a default check.
                addElement("id", false)
                addElement("channelId", false)
                addElement("senderId", false)
                addElement("sender", true)
                addElement("content", true)
                addElement("type", true)
                addElement("mediaUrl", true)
                addElement("mediaMetadata", true)
                addElement("tags", true)
                addElement("replyToId", true)
                addElement("replyTo", true)
                addElement("reactions", true)
                addElement("readByCount", true)
                addElement("createdAt", false)
                addElement("editedAt", true)
                addElement("deletedAt", true)
                addElement("isPinned", true)
                addElement("pinnedAt", true)
                addElement("pinnedById", true)
                addElement("videoFormat", true)
                addElement("mediaStatus", true)
                addElement("clientNonce", false)
                addElement("isMine", true)
            }

    /**
     * Returns one serializer per element, in descriptor index order. Nullable wrappers appear only
     * where the field may hold null. type, readByCount, isPinned and isMine use non-null
     * serializers even though the descriptor marks them optional.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        // Elements 8 and 11 (tags and reactions) take their serializers from
        // MessageDto.fieldSerializers at the same indices rather than from a built-in serializer,
        // and deserialize and serialize read those same two slots.
        val fieldSerializers = MessageDto.fieldSerializers
        return arrayOf<KSerializer<*>>(
            StringSerializer,
            StringSerializer,
            StringSerializer,
            MessageSenderDtoSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer,
            StringSerializer.nullable,
            MediaMetadataDtoSerializer.nullable,
            fieldSerializers[8],
            StringSerializer.nullable,
            ReplyToDtoSerializer.nullable,
            fieldSerializers[11],
            IntSerializer,
            StringSerializer,
            StringSerializer.nullable,
            StringSerializer.nullable,
            BooleanSerializer,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer.nullable,
            StringSerializer,
            BooleanSerializer
        )
    }

    override fun deserialize(decoder: Decoder): MessageDto {
        val descriptor = descriptor
        val input = decoder.beginStructure(descriptor)
        val fieldSerializers = MessageDto.fieldSerializers
        // Bit n is set once element n has been read
        var seen = 0
        // Every local starts as null, 0 or false. An element that never arrives therefore reaches
        // the constructor with that starting value and with its bit clear in seen.
        var tags: List<String>? = null
        var id: String? = null
        var channelId: String? = null
        var senderId: String? = null
        var sender: MessageSenderDto? = null
        var contentValue: String? = null
        var type: String? = null
        var mediaUrl: String? = null
        var mediaMetadata: MediaMetadataDto? = null
        var replyToId: String? = null
        var replyTo: ReplyToDto? = null
        var reactions: List<String>? = null
        var readByCount = 0
        var createdAt: String? = null
        var editedAt: String? = null
        var deletedAt: String? = null
        var isPinned = false
        var pinnedAt: String? = null
        var pinnedById: String? = null
        var videoFormat: String? = null
        var mediaStatus: String? = null
        var clientNonce: String? = null
        var isMine = false
        // When decodeSequentially returns true, the format promises all 23 elements in index
        // order, so the else branch reads them straight through. Otherwise the loop asks the
        // decoder which index comes next.
        if (!input.decodeSequentially()) {
            var running = true
            while (running) {
                // decodeElementIndex returns -1 once the structure has no more elements. Any other
                // index outside 0..22, including other negative codes, throws
                // UnknownFieldException instead of being skipped.
                when (val index = input.decodeElementIndex(descriptor)) {
                    -1 -> running = false
                    0 -> {
                        id = input.decodeStringElement(descriptor, 0)
                        seen = seen or 0x1
                    }
                    1 -> {
                        channelId = input.decodeStringElement(descriptor, 1)
                        seen = seen or 0x2
                    }
                    2 -> {
                        senderId = input.decodeStringElement(descriptor, 2)
                        seen = seen or 0x4
                    }
                    3 -> {
                        // Nullable and object reads pass in the value read so far as the previous
                        // value, so a repeated key hands the decoder the earlier result. Plain
                        // string, int and boolean reads simply overwrite.
                        sender = input.decodeNullableSerializableElement(descriptor, 3, MessageSenderDtoSerializer, sender)
                        seen = seen or 0x8
                    }
                    4 -> {
                        // The MessageDto field is content, and serialize reads value.content; only
                        // this local is named contentValue.
                        contentValue = input.decodeNullableSerializableElement(descriptor, 4, StringSerializer, contentValue)
                        seen = seen or 0x10
                    }
                    5 -> {
                        type = input.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        mediaUrl = input.decodeNullableSerializableElement(descriptor, 6, StringSerializer, mediaUrl)
                        seen = seen or 0x40
                    }
                    7 -> {
                        mediaMetadata = input.decodeNullableSerializableElement(descriptor, 7, MediaMetadataDtoSerializer, mediaMetadata)
                        seen = seen or 0x80
                    }
                    8 -> {
                        tags = input.decodeSerializableElement(descriptor, 8, fieldSerializers[8], tags)
                        seen = seen or 0x100
                    }
                    9 -> {
                        replyToId = input.decodeNullableSerializableElement(descriptor, 9, StringSerializer, replyToId)
                        seen = seen or 0x200
                    }
                    10 -> {
                        replyTo = input.decodeNullableSerializableElement(descriptor, 10, ReplyToDtoSerializer, replyTo)
                        seen = seen or 0x400
                    }
                    11 -> {
                        reactions = input.decodeSerializableElement(descriptor, 11, fieldSerializers[11], reactions)
                        seen = seen or 0x800
                    }
                    12 -> {
                        readByCount = input.decodeIntElement(descriptor, 12)
                        seen = seen or 0x1000
                    }
                    13 -> {
                        createdAt = input.decodeStringElement(descriptor, 13)
                        seen = seen or 0x2000
                    }
                    14 -> {
                        editedAt = input.decodeNullableSerializableElement(descriptor, 14, StringSerializer, editedAt)
                        seen = seen or 0x4000
                    }
                    15 -> {
                        deletedAt = input.decodeNullableSerializableElement(descriptor, 15, StringSerializer, deletedAt)
                        seen = seen or 0x8000
                    }
                    16 -> {
                        isPinned = input.decodeBooleanElement(descriptor, 16)
                        seen = seen or 0x10000
                    }
                    17 -> {
                        pinnedAt = input.decodeNullableSerializableElement(descriptor, 17, StringSerializer, pinnedAt)
                        seen = seen or 0x20000
                    }
                    18 -> {
                        pinnedById = input.decodeNullableSerializableElement(descriptor, 18, StringSerializer, pinnedById)
                        seen = seen or 0x40000
                    }
                    19 -> {
                        videoFormat = input.decodeNullableSerializableElement(descriptor, 19, StringSerializer, videoFormat)
                        seen = seen or 0x80000
                    }
                    20 -> {
                        mediaStatus = input.decodeNullableSerializableElement(descriptor, 20, StringSerializer, mediaStatus)
                        seen = seen or 0x100000
                    }
                    21 -> {
                        clientNonce = input.decodeStringElement(descriptor, 21)
                        seen = seen or 0x200000
                    }
                    22 -> {
                        isMine = input.decodeBooleanElement(descriptor, 22)
                        seen = seen or 0x400000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        } else {
            // Sequential path with no index checks. Each element is read exactly once, so every
            // previous value passed in is null.
            id = input.decodeStringElement(descriptor, 0)
            channelId = input.decodeStringElement(descriptor, 1)
            senderId = input.decodeStringElement(descriptor, 2)
            sender = input.decodeNullableSerializableElement(descriptor, 3, MessageSenderDtoSerializer, null)
            contentValue = input.decodeNullableSerializableElement(descriptor, 4, StringSerializer, null)
            type = input.decodeStringElement(descriptor, 5)
            mediaUrl = input.decodeNullableSerializableElement(descriptor, 6, StringSerializer, null)
            mediaMetadata = input.decodeNullableSerializableElement(descriptor, 7, MediaMetadataDtoSerializer, null)
            tags = input.decodeSerializableElement(descriptor, 8, fieldSerializers[8], null)
            replyToId = input.decodeNullableSerializableElement(descriptor, 9, StringSerializer, null)
            replyTo = input.decodeNullableSerializableElement(descriptor, 10, ReplyToDtoSerializer, null)
            reactions = input.decodeSerializableElement(descriptor, 11, fieldSerializers[11], null)
            readByCount = input.decodeIntElement(descriptor, 12)
            createdAt = input.decodeStringElement(descriptor, 13)
            editedAt = input.decodeNullableSerializableElement(descriptor, 14, StringSerializer, null)
            deletedAt = input.decodeNullableSerializableElement(descriptor, 15, StringSerializer, null)
            isPinned = input.decodeBooleanElement(descriptor, 16)
            pinnedAt = input.decodeNullableSerializableElement(descriptor, 17, StringSerializer, null)
            pinnedById = input.decodeNullableSerializableElement(descriptor, 18, StringSerializer, null)
            videoFormat = input.decodeNullableSerializableElement(descriptor, 19, StringSerializer, null)
            mediaStatus = input.decodeNullableSerializableElement(descriptor, 20, StringSerializer, null)
            clientNonce = input.decodeStringElement(descriptor, 21)
            isMine = input.decodeBooleanElement(descriptor, 22)
            // 8388607 is 2^23 − 1, which sets bits 0 through 22 and marks all 23 elements as read,
            // because this branch consumed every one.
            seen = 8388607
        }
        // Must come after the last element is read and before the object is built, so the format
        // can finish the structure first.
        input.endStructure(descriptor)
        // The mask goes first, followed by every value in index order even when its bit is clear.
        // For example, input with only the five required keys gives seen =
        // 0x1|0x2|0x4|0x2000|0x200000 = 0x202007, with type still null and readByCount at 0.
        return MessageDto(
            seen,
            id,
            channelId,
            senderId,
            sender,
            contentValue,
            type,
            mediaUrl,
            mediaMetadata,
            tags,
            replyToId,
            replyTo,
            reactions,
            readByCount,
            createdAt,
            editedAt,
            deletedAt,
            isPinned,
            pinnedAt,
            pinnedById,
            videoFormat,
            mediaStatus,
            clientNonce,
            isMine
        )
    }

    /**
     * Writes elements in index order. Required ones are always written. An optional one is written
     * only when shouldEncodeElementDefault is true for its index or when its value differs from
     * the default tested beside it.
     */
    override fun serialize(encoder: Encoder, value: MessageDto) {
        val descriptor = descriptor
        val output = encoder.beginStructure(descriptor)
        output.encodeStringElement(descriptor, 0, value.id)
        output.encodeStringElement(descriptor, 1, value.channelId)
        output.encodeStringElement(descriptor, 2, value.senderId)
        // Most optional fields treat null as the default, so a null sender is omitted unless the
        // encoder asks for defaults.
        if (output.shouldEncodeElementDefault(descriptor, 3) || value.sender != null) {
            output.encodeNullableSerializableElement(descriptor, 3, MessageSenderDtoSerializer, value.sender)
        }
        if (output.shouldEncodeElementDefault(descriptor, 4) || value.content != null) {
            output.encodeNullableSerializableElement(descriptor, 4, StringSerializer, value.content)
        }
        // For type the default is "text". A "text" message omits the element, and decoding that
        // output leaves bit 0x20 clear with the local type still null.
        if (output.shouldEncodeElementDefault(descriptor, 5) ||
            value.type != "text"
        ) {
            output.encodeStringElement(descriptor, 5, value.type)
        }
        if (output.shouldEncodeElementDefault(descriptor, 6) || value.mediaUrl != null) {
            output.encodeNullableSerializableElement(descriptor, 6, StringSerializer, value.mediaUrl)
        }
        if (output.shouldEncodeElementDefault(descriptor, 7) || value.mediaMetadata != null) {
            output.encodeNullableSerializableElement(descriptor, 7, MediaMetadataDtoSerializer, value.mediaMetadata)
        }
        // Tags count as default when they equal an empty list. List equality compares contents, so
        // any empty List matches whatever its class, while a one-element list is written.
        if (output.shouldEncodeElementDefault(descriptor, 8) ||
            value.tags != emptyList<Any?>()
        ) {
            output.encodeSerializableElement(
                descriptor,
                8,
                MessageDto.fieldSerializers[8],
                value.tags
            )
        }
        if (output.shouldEncodeElementDefault(descriptor, 9) || value.replyToId != null) {
            output.encodeNullableSerializableElement(descriptor, 9, StringSerializer, value.replyToId)
        }
        if (output.shouldEncodeElementDefault(descriptor, 10) || value.replyTo != null) {
            output.encodeNullableSerializableElement(descriptor, 10, ReplyToDtoSerializer, value.replyTo)
        }
        // Same empty-list test as for tags, applied to reactions at index 11.
        if (output.shouldEncodeElementDefault(descriptor, 11) ||
            value.reactions != emptyList<Any?>()
        ) {
            output.encodeSerializableElement(
                descriptor,
                11,
                MessageDto.fieldSerializers[11],
                value.reactions
            )
        }
        // A readByCount of 0 is dropped. When decoding, the local also starts at 0 and bit 0x1000
        // stays clear.
        if (output.shouldEncodeElementDefault(descriptor, 12) ||
            value.readByCount != 0
        ) {
            output.encodeIntElement(descriptor, 12, value.readByCount)
        }
        // createdAt is required, so it is written with no default check, in its index slot between
        // readByCount and editedAt.
        output.encodeStringElement(descriptor, 13, value.createdAt)
        if (output.shouldEncodeElementDefault(descriptor, 14) || value.editedAt != null) {
            output.encodeNullableSerializableElement(descriptor, 14, StringSerializer, value.editedAt)
        }
        if (output.shouldEncodeElementDefault(descriptor, 15) || value.deletedAt != null) {
            output.encodeNullableSerializableElement(descriptor, 15, StringSerializer, value.deletedAt)
        }
        // For booleans the default is false, so isPinned is written only when it is true or when
        // defaults are requested.
        if (output.shouldEncodeElementDefault(descriptor, 16) ||
            value.isPinned
        ) {
            output.encodeBooleanElement(descriptor, 16, value.isPinned)
        }
        if (output.shouldEncodeElementDefault(descriptor, 17) || value.pinnedAt != null) {
            output.encodeNullableSerializableElement(descriptor, 17, StringSerializer, value.pinnedAt)
        }
        if (output.shouldEncodeElementDefault(descriptor, 18) || value.pinnedById != null) {
            output.encodeNullableSerializableElement(descriptor, 18, StringSerializer, value.pinnedById)
        }
        if (output.shouldEncodeElementDefault(descriptor, 19) || value.videoFormat != null) {
            output.encodeNullableSerializableElement(descriptor, 19, StringSerializer, value.videoFormat)
        }
        if (output.shouldEncodeElementDefault(descriptor, 20) || value.mediaStatus != null) {
            output.encodeNullableSerializableElement(descriptor, 20, StringSerializer, value.mediaStatus)
        }
        // clientNonce is the last required element and is always written.
        output.encodeStringElement(descriptor, 21, value.clientNonce)
        // isMine follows the same rule as isPinned: false is omitted unless the encoder asks for
        // defaults.
        if (output.shouldEncodeElementDefault(descriptor, 22) ||
            value.isMine
        ) {
            output.encodeBooleanElement(descriptor, 22, value.isMine)
        }
        // Closes the structure opened by beginStructure. It must follow the last element written.
        output.endStructure(descriptor)
    }
}
