package de.velvalio.tablano.mbwblue

/**
 * Reads a radio frame and interprets it; null if the read failed
 */
internal suspend fun radioFrameCheck(device: MbwblueApi.ConnectedDevice) = device.mbwblueInstance.BTCMDReadRadio()
    .takeIf { b -> b }
    ?.let { device.mBusInstance.Interpret(device.mbwblueInstance.BTInBuffer, 5, 256, false) }
