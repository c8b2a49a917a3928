/*
 * Sends the legacy receiver-mode command and throws MbwblueDeviceCommunicationException, naming
 * the command, when the command returns false.
 */
package de.velvalio.tablano.mbwblue

import com.velvemex.mbusracxv3.MBWBLUE

internal suspend fun receiveModeCheck(mbwblue: MBWBLUE, device: MbwblueApi.ConnectedDevice) {
    mbwblue.BTCMDReceiverModeLeg()
        .takeIf { b -> b } ?: throw MbwblueApi.MbwblueDeviceCommunicationException(device, "BTCMDReceiverModeLeg")
}
