package de.velvalio.tablano.mbwblue

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult

/**
 * NO_RESULT with keepCallback keeps the callback open so a real result can be sent later.
 */
private fun CallbackContext.deferResponse() {
    val pluginResult = PluginResult(PluginResult.Status.NO_RESULT)
    pluginResult.keepCallback = true
    sendPluginResult(pluginResult)
}
