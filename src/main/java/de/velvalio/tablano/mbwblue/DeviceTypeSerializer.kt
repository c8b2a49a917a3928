/*
 * Serializes DeviceType constants as their String internal values, matched against values().
 */
package de.velvalio.tablano.mbwblue

object DeviceTypeSerializer : InternalValueEnumSerializer<MbwblueApi.ConnectedDevice.StaticDeviceInfo.DeviceType, String>(
    MbwblueApi.ConnectedDevice.StaticDeviceInfo.DeviceType.values()
)
