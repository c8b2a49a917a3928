package de.velvalio.tablano.mbwblue

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlin.reflect.KFunction

internal interface StringInternalValueEnum<T : Enum<T>>: InternalValueEnum<T, String> {
    /**
     * Unbound reference, so the caller passes the Decoder as the first argument.
     */
    override val deserializationFunction: KFunction<String>
        get() = Decoder::decodeString
    override val serializationFunction: KFunction<Unit>
        get() = Encoder::encodeString
}
