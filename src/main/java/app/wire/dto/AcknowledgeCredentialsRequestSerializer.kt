/*
 * Encodes and decodes AcknowledgeCredentialsRequest as a structure with one optional boolean
 * element, "acknowledged". deserialize reads that element into a local and records in a bitmask
 * whether it arrived. It then picks the no-argument constructor when the element was absent, or
 * the mask-taking constructor when it was present. serialize leaves the element out when it holds
 * true, unless the format asks for defaults.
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

@OptIn(InternalSerializationApi::class)
public object AcknowledgeCredentialsRequestSerializer : GeneratedSerializer<AcknowledgeCredentialsRequest> {
  private val serialDescriptor: PluginGeneratedSerialDescriptor = PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.AcknowledgeCredentialsRequest", AcknowledgeCredentialsRequestSerializer, 1)

  init {
    // The true flag marks the element optional, so input without "acknowledged" still decodes
    // instead of raising a missing-field error.
    serialDescriptor.addElement("acknowledged", true)
  }

  override val descriptor: SerialDescriptor
    get() = serialDescriptor

  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf(Boolean.serializer())
  }

  override fun deserialize(decoder: Decoder): AcknowledgeCredentialsRequest {
    val input: CompositeDecoder = decoder.beginStructure(serialDescriptor)
    var acknowledged: Boolean? = null
    var seenMask: Int = 0
    // In sequential mode the format guarantees every element arrives in descriptor order, so
    // element 0 is read directly without asking for indices.
    if (input.decodeSequentially()) {
      acknowledged = input.decodeBooleanElement(serialDescriptor, 0)
      seenMask = seenMask or 1
    } else {
      var done = false
      while (!done) {
        // Index -1 is CompositeDecoder.DECODE_DONE and ends the loop, and any index other than 0
        // is a field this descriptor does not declare.
        when (val index = input.decodeElementIndex(serialDescriptor)) {
          0 -> {
            acknowledged = input.decodeBooleanElement(serialDescriptor, 0)
            seenMask = seenMask or 0b1
          }
          -1 -> done = true
          else -> throw UnknownFieldException(index)
        }
      }
    }
    input.endStructure(serialDescriptor)
    // If bit 0 is clear the field never arrived, so the default constructor supplies the value.
    // For example, {"acknowledged": false} yields mask 1 and passes false to the other
    // constructor.
    return if ((seenMask and 1) == 0) {
      AcknowledgeCredentialsRequest()
    } else {
      AcknowledgeCredentialsRequest(seenMask, acknowledged as Boolean)
    }
  }

  override fun serialize(encoder: Encoder, `value`: AcknowledgeCredentialsRequest) {
    val output: CompositeEncoder = encoder.beginStructure(serialDescriptor)
    // the default value (true) is only written when the format asks for defaults
    if (output.shouldEncodeElementDefault(serialDescriptor, 0) || value.acknowledged !=
        true) {
      output.encodeBooleanElement(serialDescriptor, 0, value.acknowledged)
    }
    output.endStructure(serialDescriptor)
  }
}
