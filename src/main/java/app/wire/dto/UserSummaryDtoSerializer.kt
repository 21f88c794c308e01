/*
 * Serializes and deserializes UserSummaryDto as three elements: a required string id, and nullable
 * name and avatarUrl that may be omitted. The descriptor is filled once in the object initializer,
 * and both directions address elements by the indices registered there. Decoding reads the
 * elements in order when the format permits sequential decoding, and otherwise loops on
 * decodeElementIndex. Each element it reads is recorded in a bitmask, and a missing id is rejected
 * when the object is built.
 */
package app.wire.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
public object UserSummaryDtoSerializer : GeneratedSerializer<UserSummaryDto> {
  /**
   * The element count 3 must match the three addElement calls below. The object passes itself as
   * the generator so the descriptor can obtain element types from childSerializers.
   */
  override val descriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.UserSummaryDto", UserSummaryDtoSerializer, 3)

  init {
    // Indices follow insertion order: id is 0, name is 1 and avatarUrl is 2. Only id must be
    // present on input.
    descriptor.addElement(name = "id", isOptional = false)
    descriptor.addElement(name = "name", isOptional = true)
    descriptor.addElement(name = "avatarUrl", isOptional = true)
  }

  override fun serialize(encoder: Encoder, `value`: UserSummaryDto) {
    val descriptor = descriptor
    val output = encoder.beginStructure(descriptor = descriptor)
    output.encodeStringElement(descriptor = descriptor, index = 0, `value` = value.id)
    // A null name is skipped unless the format asks for defaults to be encoded. For example, name
    // = null with default encoding off writes nothing for index 1.
    if (
    output.shouldEncodeElementDefault(descriptor = descriptor, index = 1) ||
        value.name != null
    ) {
      output.encodeNullableSerializableElement(
        descriptor = descriptor,
        index = 1,
        serializer = String.serializer(),
        value = value.name
      )
    }
    if (
    output.shouldEncodeElementDefault(descriptor = descriptor, index = 2) ||
        value.avatarUrl != null
    ) {
      output.encodeNullableSerializableElement(
        descriptor = descriptor,
        index = 2,
        serializer = String.serializer(),
        value = value.avatarUrl
      )
    }
    output.endStructure(descriptor = descriptor)
  }

  /**
   * Entries are listed in element-index order, and the two nullable serializers allow name and
   * avatarUrl to be null.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(
    String.serializer(),
    String.serializer().nullable,
    String.serializer().nullable
  )

  override fun deserialize(decoder: Decoder): UserSummaryDto {
    val descriptor = descriptor
    // Bit n is set once element n has been read, so id needs bit 0x1.
    var bitMask0 = 0
    var local0: String? = null
    var local1: String? = null
    var local2: String? = null
    val input = decoder.beginStructure(descriptor = descriptor)
    // Sequential mode assumes all three elements arrive in index order, so it sets every bit
    // without checking.
    if (input.decodeSequentially()) {
      local0 = input.decodeStringElement(descriptor = descriptor, index = 0)
      bitMask0 = bitMask0 or 0x00000001
      local1 = input.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 1,
        deserializer = String.serializer()
      )
      bitMask0 = bitMask0 or 0x00000002
      local2 = input.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 2,
        deserializer = String.serializer()
      )
      bitMask0 = bitMask0 or 0x00000004
    } else {
      var inputDone = false
      while (!inputDone) {
        // Elements may arrive in any order or repeat. A repeated element overwrites its earlier
        // local, and that earlier value is passed as previousValue.
        val index = input.decodeElementIndex(descriptor = descriptor)
        // Any index other than 0, 1, 2 or DECODE_DONE throws UnknownFieldException.
        when (index) {
          CompositeDecoder.DECODE_DONE -> inputDone = true
          0 -> {
            local0 = input.decodeStringElement(descriptor = descriptor, index = 0)
            bitMask0 = bitMask0 or 0x00000001
          }
          1 -> {
            local1 = input.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 1,
              deserializer = String.serializer(),
              previousValue = local1
            )
            bitMask0 = bitMask0 or 0x00000002
          }
          2 -> {
            local2 = input.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 2,
              deserializer = String.serializer(),
              previousValue = local2
            )
            bitMask0 = bitMask0 or 0x00000004
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(descriptor = descriptor)
    // A missing id fails through error with an IllegalStateException. For example, input carrying
    // only name leaves bitMask0 = 0x2, so bit 0x1 is clear; absent name or avatarUrl simply stay
    // null.
    return UserSummaryDto(
      id = if ((bitMask0 and 0x00000001) == 0) error("Field 'id' is required, but it was missing") else local0 as String,
      name = local1,
      avatarUrl = local2
    )
  }
}
