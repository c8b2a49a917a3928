/*
 * Gives enums with Int internal values default decodeInt and encodeInt functions, so an
 * implementing enum only has to supply internalValue.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

interface IntInternalValueEnum<T : Enum<T>> : InternalValueEnum<T, Int> {
    override val deserializationFunction: Decoder.() -> Int
        get() = Decoder::decodeInt
    override val serializationFunction: Encoder.(Int) -> Unit
        get() = Encoder::encodeInt
}
