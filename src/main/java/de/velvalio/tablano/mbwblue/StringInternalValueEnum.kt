/*
 * Specializes InternalValueEnum to String values, with default functions that read and write them
 * as plain strings.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

internal interface StringInternalValueEnum<T : Enum<T>>: InternalValueEnum<T, String> {
    /**
     * Member references stay unbound, so each decoder or encoder is passed in as the receiver.
     */
    override val deserializationFunction: Decoder.() -> String
        get() = Decoder::decodeString
    override val serializationFunction: Encoder.(String) -> Unit
        get() = Encoder::encodeString
}
