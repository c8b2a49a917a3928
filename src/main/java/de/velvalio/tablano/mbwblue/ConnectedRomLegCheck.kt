package de.velvalio.tablano.mbwblue

/**
 * Checks if a [MbwblueApi.ConnectedDevice] is connected
 */
internal suspend fun connectedRomLegCheck(device: MbwblueApi.ConnectedDevice) =
    device.mbwblueInstance.BTCMDReadROMLeg()
