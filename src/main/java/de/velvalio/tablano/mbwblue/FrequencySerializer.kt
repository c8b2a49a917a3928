/*
 * Serializes Frequency constants as their Int internal values, matched against values().
 */
package de.velvalio.tablano.mbwblue

object FrequencySerializer : InternalValueEnumSerializer<MbwblueApi.ConnectedDevice.Frequency, Int>(
    MbwblueApi.ConnectedDevice.Frequency.values()
)
