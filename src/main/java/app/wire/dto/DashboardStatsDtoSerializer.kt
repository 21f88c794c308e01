/*
 * Converts DashboardStatsDto to and from any kotlinx.serialization format as a structure of six
 * Int counters, addressed by element index 0 to 5. The descriptor, childSerializers, deserialize
 * and serialize all use the same index order, and each index also picks one bit of the seenMask.
 * On decode, each counter starts at 0 and the mask records which ones the input supplied. On
 * encode, counters equal to 0 are skipped unless the format asks for defaults.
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
public object DashboardStatsDtoSerializer : GeneratedSerializer<DashboardStatsDto> {
    /**
     * Every element is flagged optional, so input may omit any counter; renaming or reordering
     * these breaks the index-to-field mapping below.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor("com.example.shared.wire.dto.DashboardStatsDto", this, 6).apply {
        addElement("totalUsers", true)
        addElement("activeUsers", true)
        addElement("pendingUsers", true)
        addElement("messagesToday", true)
        addElement("messagesThisWeek", true)
        addElement("postsCount", true)
    }

    /**
     * One Int serializer per element, in descriptor index order.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer(), Int.serializer())

    override fun deserialize(decoder: Decoder): DashboardStatsDto {
        val compositeDecoder: CompositeDecoder = decoder.beginStructure(descriptor)
        var totalUsers:Int = 0
        var activeUsers:Int = 0
        var pendingUsers:Int = 0
        var messagesToday:Int = 0
        var messagesThisWeek:Int = 0
        var postsCount:Int = 0
        // Bit i is set once element i is read, so input holding only totalUsers and postsCount
        // yields 0b100001 = 33.
        var seenMask:Int = 0
        // When the format reports that all elements arrive in order, each is read by fixed index
        // with no lookup, and the mask is set to 63 (0b111111) because all six were read.
        if (compositeDecoder.decodeSequentially()) { // Fast path
            totalUsers = compositeDecoder.decodeIntElement(descriptor, 0)
            activeUsers = compositeDecoder.decodeIntElement(descriptor, 1)
            pendingUsers = compositeDecoder.decodeIntElement(descriptor, 2)
            messagesToday = compositeDecoder.decodeIntElement(descriptor, 3)
            messagesThisWeek = compositeDecoder.decodeIntElement(descriptor, 4)
            postsCount = compositeDecoder.decodeIntElement(descriptor, 5)
            seenMask = 63
        } else {
            loop@ while (true) {
                // Elements may come in any order; -1 ends the structure and any index beyond 5
                // throws UnknownFieldException.
                when (val index = compositeDecoder.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        totalUsers = compositeDecoder.decodeIntElement(descriptor, 0)
                        seenMask = seenMask or 0b1
                    }
                    1 -> {
                        activeUsers = compositeDecoder.decodeIntElement(descriptor, 1)
                        seenMask = seenMask or 0b10
                    }
                    2 -> {
                        pendingUsers = compositeDecoder.decodeIntElement(descriptor, 2)
                        seenMask = seenMask or 0b100
                    }
                    3 -> {
                        messagesToday = compositeDecoder.decodeIntElement(descriptor, 3)
                        seenMask = seenMask or 0b1000
                    }
                    4 -> {
                        messagesThisWeek = compositeDecoder.decodeIntElement(descriptor, 4)
                        seenMask = seenMask or 0b10000
                    }
                    5 -> {
                        postsCount = compositeDecoder.decodeIntElement(descriptor, 5)
                        seenMask = seenMask or 0b100000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Closes the structure only after every element has been consumed, before the object is
        // built.
        compositeDecoder.endStructure(descriptor)
        // Counters absent from the input stay 0, and their mask bits stay clear; the mask is
        // passed as the first constructor argument.
        return DashboardStatsDto(seenMask, totalUsers, activeUsers, pendingUsers, messagesToday, messagesThisWeek, postsCount)
    }

    override fun serialize(encoder: Encoder, value: DashboardStatsDto) {
        val compositeEncoder: CompositeEncoder = encoder.beginStructure(descriptor)
        // A counter is written only when the format requests defaults or the value is non-zero, so
        // zero counts are usually omitted, and reading them back yields 0 with the bit clear.
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 0) || value.totalUsers != 0)
            compositeEncoder.encodeIntElement(descriptor, 0, value.totalUsers)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 1) || value.activeUsers != 0)
            compositeEncoder.encodeIntElement(descriptor, 1, value.activeUsers)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 2) || value.pendingUsers != 0)
            compositeEncoder.encodeIntElement(descriptor, 2, value.pendingUsers)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 3) || value.messagesToday != 0)
            compositeEncoder.encodeIntElement(descriptor, 3, value.messagesToday)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 4) || value.messagesThisWeek != 0)
            compositeEncoder.encodeIntElement(descriptor, 4, value.messagesThisWeek)
        if (compositeEncoder.shouldEncodeElementDefault(descriptor, 5) || value.postsCount != 0)
            compositeEncoder.encodeIntElement(descriptor, 5, value.postsCount)
        compositeEncoder.endStructure(descriptor)
    }
}
