/*
 * Serializes and deserializes AdminUsersResponseDto, which has two optional elements: the data
 * list and the total count. When encoding, each element is skipped if it equals its default,
 * unless the format asks for defaults. When decoding, elements can arrive in order or by index,
 * and any missing element gets that same default.
 */
package app.wire.dto

import defaults.DefaultList
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
object AdminUsersResponseDtoSerializer : GeneratedSerializer<AdminUsersResponseDto> {
  /**
   * Both elements are optional, so input may leave out either key; deserialize then supplies the
   * default.
   */
  override val descriptor: SerialDescriptor = buildClassSerialDescriptor("com.example.shared.wire.dto.AdminUsersResponseDto") {
    element("data", ListSerializer(AdminUserDto.serializer()).descriptor, isOptional = true)
    element("total", Int.serializer().descriptor, isOptional = true)
  }

  override fun serialize(encoder: Encoder, `value`: AdminUsersResponseDto) {
    encoder.encodeStructure(descriptor) {
      // The list is compared with DefaultList.list by equals, not by identity.
      if (shouldEncodeElementDefault(descriptor, 0) || value.data != DefaultList.list) {
        encodeSerializableElement(descriptor, 0, ListSerializer(AdminUserDto.serializer()), value.data)
      }
      // A total of 0 is omitted; a total of 5 is always written.
      if (shouldEncodeElementDefault(descriptor, 1) || value.total != 0) {
        encodeIntElement(descriptor, 1, value.total)
      }
    }
  }

  override fun deserialize(decoder: Decoder): AdminUsersResponseDto = decoder.decodeStructure(descriptor) {
    // Null here means data was not seen; the constructor call below swaps in the default.
    var data: List<AdminUserDto>? = null
    var total: Int = 0
    // Formats that promise every element in declaration order skip the index loop.
    if (decodeSequentially()) {
      data = decodeSerializableElement(descriptor, 0, ListSerializer(AdminUserDto.serializer()), null)
      total = decodeIntElement(descriptor, 1)
    } else {
      while (true) {
        when (val index = decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> break
          0 -> data = decodeSerializableElement(descriptor, 0, ListSerializer(AdminUserDto.serializer()), data)
          // If the key never appears, total stays 0.
          1 -> total = decodeIntElement(descriptor, 1)
          else -> throw UnknownFieldException(index)
        }
      }
    }
    // Because of this fallback, the decoded object never holds a null list.
    AdminUsersResponseDto(data ?: DefaultList.list, total)
  }

  /**
   * The array order matches element indices 0 and 1 in the descriptor.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ListSerializer(AdminUserDto.serializer()), Int.serializer())
}
