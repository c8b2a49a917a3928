/*
 * Bounds the ROM read check to ten seconds; a longer read throws TimeoutCancellationException.
 */
package de.velvalio.tablano.mbwblue

import kotlinx.coroutines.withTimeout
import kotlin.time.Duration.Companion.seconds

internal suspend fun connectedWithTimeout(device: MbwblueApi.ConnectedDevice) =
    withTimeout(10.seconds) { connectedRomLegCheck(device) }
