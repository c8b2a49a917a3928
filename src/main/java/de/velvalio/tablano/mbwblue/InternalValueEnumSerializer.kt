/*
 * Converts enum constants to and from their raw internal values for kotlinx.serialization.
 * Decoding reads one raw value and returns the first constant equal to it, or fails with an error
 * listing every allowed value. Encoding writes the constant's own internal value with its own
 * write function.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

open class InternalValueEnumSerializer<T, U>(
    private val enumValues: Array<T>
) : KSerializer<InternalValueEnum<T, U>> where T : Enum<T>, T : InternalValueEnum<T, U> {

    /**
     * Needs a non-empty array, because first() throws otherwise; Int internal values give INT
     * kind, and every other type gives STRING.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        enumValues.first().javaClass.name,
        if (enumValues.first().internalValue is Int) PrimitiveKind.INT else PrimitiveKind.STRING
    )

    override fun deserialize(decoder: Decoder): InternalValueEnum<T, U> {
        // all constants share the same decoding function, so the first one is used to read the raw value
        val internalValueRead = enumValues.first().deserializationFunction(decoder)

        return enumValues.firstOrNull { e -> e.internalValue == internalValueRead }
            ?: error("Invalid input '${internalValueRead}', allowed values: ${enumValues.map { e -> e.internalValue }.joinToString { "'$it'" }}")
    }

    override fun serialize(encoder: Encoder, value: InternalValueEnum<T, U>) {
        value.serializationFunction(encoder, value.internalValue)
    }
}
