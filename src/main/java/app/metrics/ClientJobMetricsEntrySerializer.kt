/*
 * Hand-written kotlinx serializer for ClientJobMetricsEntry. It has six elements: three required
 * strings (type, platform, outcome) and three optional nullable values (attempt, errorKind,
 * durationSec). `deserialize` accepts both sequential decoding and the index-driven loop, records
 * each element it reads in a bitmask, and throws if any required element is absent. `serialize`
 * always writes the required fields, and writes the optional ones only when they are non-null or
 * the format asks for defaults. ClientJobMetricsBatch applies it to every list entry through
 * `@Serializable(with = ...)`.
 */
package app.metrics

import kotlinx.serialization.ExperimentalSerializationApi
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
import kotlinx.serialization.internal.throwMissingFieldException

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ClientJobMetricsEntrySerializer : GeneratedSerializer<ClientJobMetricsEntry> {
    /**
     * Element order here fixes the indices 0 to 5 used by decode, encode and `childSerializers`.
     * The `true` flag marks attempt, errorKind and durationSec as optional.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor("com.example.shared.jobs.metrics.ClientJobMetricsEntry", this, 6).apply {
            addElement("type", false)
            addElement("platform", false)
            addElement("outcome", false)
            addElement("attempt", true)
            addElement("errorKind", true)
            addElement("durationSec", true)
        }

    /**
     * Must list serializers in the same index order as the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(),
        String.serializer(),
        String.serializer(),
        Int.serializer().nullable,
        String.serializer().nullable,
        Double.serializer().nullable,
    )

    override fun deserialize(decoder: Decoder): ClientJobMetricsEntry {
        val composite = decoder.beginStructure(descriptor)
        // Each bit marks a decoded element; the first three elements are required.
        var seen: Int
        var type: String? = null
        var platform: String? = null
        var outcome: String? = null
        var attempt: Int? = null
        var errorKind: String? = null
        var durationSec: Double? = null
        // In sequential mode the format supplies every element in order, so all six bits are set
        // at once (63 is binary 111111).
        if (composite.decodeSequentially()) {
            type = composite.decodeStringElement(descriptor, 0)
            platform = composite.decodeStringElement(descriptor, 1)
            outcome = composite.decodeStringElement(descriptor, 2)
            attempt = composite.decodeNullableSerializableElement(descriptor, 3, Int.serializer(), null)
            errorKind = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), null)
            durationSec = composite.decodeNullableSerializableElement(descriptor, 5, Double.serializer(), null)
            seen = 63
        } else {
            seen = 0
            var reading = true
            while (reading) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> reading = false
                    0 -> {
                        type = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        platform = composite.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        outcome = composite.decodeStringElement(descriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        attempt = composite.decodeNullableSerializableElement(descriptor, 3, Int.serializer(), attempt)
                        seen = seen or 8
                    }
                    4 -> {
                        errorKind = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), errorKind)
                        seen = seen or 0x10
                    }
                    5 -> {
                        durationSec = composite.decodeNullableSerializableElement(descriptor, 5, Double.serializer(), durationSec)
                        seen = seen or 0x20
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // 7 covers bits for type, platform and outcome. If only type and outcome arrived, seen is
        // 5, `5 and 7` is 5, and the exception reports platform as missing.
        if ((seen and 7) != 7) {
            throwMissingFieldException(seen, 7, descriptor)
        }
        // The `!!` calls cannot fail: the mask check passed, and `decodeStringElement` returns
        // non-null strings.
        return ClientJobMetricsEntry(
            type = type!!,
            platform = platform!!,
            outcome = outcome!!,
            attempt = attempt,
            errorKind = errorKind,
            durationSec = durationSec,
        )
    }

    override fun serialize(encoder: Encoder, value: ClientJobMetricsEntry) {
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.type)
        composite.encodeStringElement(descriptor, 1, value.platform)
        composite.encodeStringElement(descriptor, 2, value.outcome)
        val attempt = value.attempt
        // A null optional is written only when the format asks to encode defaults; otherwise its
        // key is left out. For example, a retry entry from the batcher has no durationSec, so that
        // key is omitted.
        if (composite.shouldEncodeElementDefault(descriptor, 3) || attempt != null) {
            composite.encodeNullableSerializableElement(descriptor, 3, Int.serializer(), attempt)
        }
        val errorKind = value.errorKind
        if (composite.shouldEncodeElementDefault(descriptor, 4) || errorKind != null) {
            composite.encodeNullableSerializableElement(descriptor, 4, String.serializer(), errorKind)
        }
        val durationSec = value.durationSec
        if (composite.shouldEncodeElementDefault(descriptor, 5) || durationSec != null) {
            composite.encodeNullableSerializableElement(descriptor, 5, Double.serializer(), durationSec)
        }
        composite.endStructure(descriptor)
    }
}
