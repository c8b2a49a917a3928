/*
 * Returns ReceiveModeSerializer, unchecked-cast to KSerializer<Any>, each time it is invoked.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.serialization.KSerializer

internal object ReceiveModeCachedSerializer : () -> KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> = ReceiveModeSerializer as KSerializer<Any>
}
