package de.velvalio.tablano.mbwblue

/**
 * Reads a radio frame with the legacy command and interprets it; null if the read failed
 */
internal suspend fun radioFrameLegCheck(device: MbwblueApi.ConnectedDevice) = device.mbwblueInstance.BTCMDReadRadioLeg()
    .takeIf { b -> b }
    ?.let { device.mBusInstance.Interpret(device.mbwblueInstance.BTInBuffer, 12, 241, false) }
