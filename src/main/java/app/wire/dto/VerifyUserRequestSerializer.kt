/*
 * Encodes and decodes VerifyUserRequest as a structure with one required string element, "status".
 * deserialize reads the element either sequentially or through an index loop, setting bit 0 of a
 * mask when it arrives. After endStructure it raises a missing-field error if that bit is still
 * clear. serialize always writes status.
 */
package app.wire.dto

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class)
public object VerifyUserRequestSerializer : GeneratedSerializer<VerifyUserRequest> {
  private val serialDescriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.VerifyUserRequest", VerifyUserRequestSerializer, 1)

  init {
    // The false flag makes status required, which the mask check after decoding enforces.
    serialDescriptor.addElement("status", false)
  }

  override val descriptor: SerialDescriptor
    get() = serialDescriptor

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(String.serializer())
  }

  override fun deserialize(decoder: Decoder): VerifyUserRequest {
    val input: CompositeDecoder = decoder.beginStructure(serialDescriptor)
    var status: String? = null
    var seenMask: Int = 0
    if (input.decodeSequentially()) {
      status = input.decodeStringElement(serialDescriptor, 0)
      // Assigning 1 outright is the same as or-ing 1 into the zero mask, because there is only one
      // element.
      seenMask = 1
    } else {
      var done = false
      while (!done) {
        // Index -1 is DECODE_DONE and stops the loop, and any index other than 0 is rejected as an
        // unknown field.
        when (val index = input.decodeElementIndex(serialDescriptor)) {
          0 -> {
            status = input.decodeStringElement(serialDescriptor, 0)
            seenMask = seenMask or 0b1
          }
          -1 -> done = true
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(serialDescriptor)
    // "status" is required
    if ((seenMask and 1) == 0) throwMissingFieldException(seenMask, 1, serialDescriptor)
    // The mask check guarantees status was assigned a decoded String, so this cast never sees
    // null.
    return VerifyUserRequest(status as String)
  }

  override fun serialize(encoder: Encoder, `value`: VerifyUserRequest) {
    val output: CompositeEncoder = encoder.beginStructure(serialDescriptor)
    // The element is written unconditionally because a required field has no default to omit.
    output.encodeStringElement(serialDescriptor, 0, value.status)
    output.endStructure(serialDescriptor)
  }
}
