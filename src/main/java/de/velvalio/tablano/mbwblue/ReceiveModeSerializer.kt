/*
 * Serializes ReceiveMode constants as their Int internal values, matched against values().
 */
package de.velvalio.tablano.mbwblue

object ReceiveModeSerializer : InternalValueEnumSerializer<MbwblueApi.ConnectedDevice.ReceiveMode, Int>(
    MbwblueApi.ConnectedDevice.ReceiveMode.values()
)
