/*
 * Ties an enum constant to a raw internal value, plus the functions that read and write that raw
 * value.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

interface InternalValueEnum<T : Enum<T>, InternalValueType> {
    val internalValue: InternalValueType
    val deserializationFunction: Decoder.() -> InternalValueType
    val serializationFunction: Encoder.(InternalValueType) -> Unit
}
