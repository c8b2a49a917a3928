/*
 * Bridges JavaScript calls from Cordova to the Bluetooth device API. execute dispatches on the
 * action name, and most device actions run on an IO coroutine and answer later, so a NO_RESULT
 * placeholder keeps the callback open until that coroutine reports success or error. connect adds
 * the device to connectedDevicesPool, and every later device action looks its device up there by
 * address, so connect must come first. The listener actions keep their callback open and push each
 * radio frame or status change to it, and each status listener's Job is stored per device so it
 * can be cancelled later.
 */
package de.velvalio.tablano.mbwblue

import android.util.Log
import de.velvalio.tablano.mbwblue.MbwblueApi.ConnectedDevice
import de.velvalio.tablano.mbwblue.MbwblueApi.ConnectedDevice.CryptoKey
import de.velvalio.tablano.mbwblue.MbwblueApi.ConnectedDevice.Frequency
import de.velvalio.tablano.mbwblue.MbwblueApi.ConnectedDevice.ReceiveMode
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaPlugin
import org.apache.cordova.CordovaWebView
import org.apache.cordova.PluginResult
import org.json.JSONArray

class MbwbluePlugin : CordovaPlugin() {

    /**
     * With a SupervisorJob, one failing command coroutine does not cancel the scope or the other
     * commands; the work runs on Dispatchers.IO, off the thread that calls execute.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Built on first use rather than at construction, when cordova is not yet assigned.
     */
    private val mbwblueApiInstance: MbwblueApi by lazy {
        MbwblueApi(cordova.activity.applicationContext)
    }

    /**
     * Holds at most one entry per address, because connect removes any older entry before adding
     * the new one.
     */
    internal val connectedDevicesPool = mutableListOf<ConnectedDevice>()

    /**
     * Keyed by the pooled ConnectedDevice instance, so clearing has to find the same instance
     * through the pool to reach its Job.
     */
    private val deviceConnectionStatusListeners = mutableMapOf<ConnectedDevice, Job>()

    init {
        Log.d(TAG, "MbwbluePlugin - Constructing...")
    }

    override fun initialize(cordova: CordovaInterface, webView: CordovaWebView) {
        Log.d(TAG, "MbwbluePlugin - Initializing...")
    }

    /**
     * mbwblueApiInstance is lazy, so if no action ever used it, this line creates it just to
     * destroy it.
     */
    override fun onDestroy() {
        Log.d(TAG, "MbwbluePlugin - Destroying...")
        mbwblueApiInstance.destroy()
    }

    /**
     * Returns true for a recognised action. It returns false for an unknown action or when a
     * synchronous step throws. Failures inside launched coroutines reach the callback through the
     * exception handler, not through the catch below.
     */
    override fun execute(action: String, args: CordovaArgs, callbackContext: CallbackContext): Boolean {
        try {
            // Bound to this call's callbackContext, so a coroutine failure, such as a !! on a
            // missing device, is sent as an error to the caller that started it.
            val coroutineExceptionHandler = CoroutineExceptionHandler { _, e ->
                Log.e(TAG, "Cordova command handler threw an exception:", e)
                callbackContext.error(e.message)
            }
            when (action) {
                "MbwblueApi.getAvailableDevices" -> {
                    // Answers at once with a JSON array of the available device addresses; no
                    // device needs to be connected.
                    callbackContext.success(JSONArray(mbwblueApiInstance.availableDevices.map { it.address }))
                    return true
                }
                "MbwblueApiAvailableDevice.connect" -> {
                    coroutineScope.launch(coroutineExceptionHandler) {
                        // If the address is not among the available devices, !! throws
                        // NullPointerException, and the handler turns it into an error callback.
                        val availableDevice = mbwblueApiInstance.availableDevices.firstOrNull { it.address == args.getString(0) }!!
                        val connectedDevice = availableDevice.connect().also {
                            // Commands that take an address look the device up here, so a device
                            // can only be used after a successful connect, and the latest one counts.
                            connectedDevicesPool.removeAll { device -> device.address == it.address }
                            connectedDevicesPool += it
                        }
                        callbackContext.success(connectedDevice.address)
                    }
                    deferResponse(callbackContext)
                    return true
                }
                "MbwblueApiConnectedDevice.getStaticDeviceInfo" -> {
                    coroutineScope.launch(coroutineExceptionHandler) {
                        val address = args.getString(0)
                        val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                        val staticDeviceInfo = connectedDevice.getStaticDeviceInfo()
                        callbackContext.success(Json.encodeToString(staticDeviceInfo))
                    }
                    deferResponse(callbackContext)
                    return true
                }
                "MbwblueApiConnectedDevice.setReceiveMode" -> {
                    coroutineScope.launch(coroutineExceptionHandler) {
                        val address = args.getString(0)
                        // Matches the Int argument against Frequency internal values, not
                        // ordinals; an unknown value makes !! throw, so the call fails.
                        val frequency = Frequency.values().firstOrNull { it.internalValue == args.getInt(1) }!!
                        // valueOf needs the constant's exact name and throws
                        // IllegalArgumentException for any other string.
                        val receiveMode = ReceiveMode.valueOf(args.getString(2))
                        val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                        connectedDevice.setReceiveMode(frequency, receiveMode)
                        callbackContext.success()
                    }
                    deferResponse(callbackContext)
                    return true
                }
                "MbwblueApiConnectedDevice.addCryptoKey" -> {
                    coroutineScope.launch(coroutineExceptionHandler) {
                        val address = args.getString(0)
                        // The key is decoded from JSON before the device lookup, so malformed JSON
                        // fails the call even for a connected device.
                        val cryptoKey = Json.decodeFromString<CryptoKey>(args.getString(1))
                        val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                        connectedDevice.addCryptoKey(cryptoKey)
                        callbackContext.success()
                    }
                    deferResponse(callbackContext)
                    return true
                }
                "MbwblueApiConnectedDevice.clearCryptoKeys" -> {
                    coroutineScope.launch(coroutineExceptionHandler) {
                        val address = args.getString(0)
                        val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                        connectedDevice.clearCryptoKeys()
                        callbackContext.success()
                    }
                    deferResponse(callbackContext)
                    return true
                }
                "MbwblueApiConnectedDevice.setRadioFrameListener" -> {
                    val address = args.getString(0)
                    // Falls back to 200 ms when no interval argument is given
                    val delayBetweenPolls = try {
                        // Catches every exception, so a non-numeric interval also falls back to
                        // 200 ms instead of failing.
                        args.getInt(1)
                    } catch (e: Exception) {
                        200
                    }.milliseconds
                    deferResponse(callbackContext)
                    // Unlike the branches above, this one runs directly in execute: a missing
                    // device throws into the outer catch, which sends an error and returns false.
                    val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                    // Each frame goes out as a JSON OK result with keepCallback, so the same JS
                    // callback fires once per frame.
                    connectedDevice.setRadioFrameListener(delayBetweenPolls) { radioFrameMessage ->
                        Log.i("XXX", "Got frame: $radioFrameMessage")
                        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, Json.encodeToString(radioFrameMessage)).apply {
                            keepCallback = true
                        })
                    }
                    return true
                }
                "MbwblueApiConnectedDevice.clearRadioFrameListener" -> {
                    val address = args.getString(0)
                    val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                    connectedDevice.clearRadioFrameListener()
                    return true
                }
                "MbwblueApiConnectedDevice.setConnectionStatusListener" -> {
                    val address = args.getString(0)
                    deferResponse(callbackContext)
                    val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                    Log.i("XXX", "connectedDevice: $connectedDevice")

                    // Forwards each status as its lowercased name.
                    val statusListenerJob = coroutineScope.launch {
                        connectedDevice.connectionStatus.collect { status ->
                            callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, status.name.lowercase()).apply {
                                keepCallback = true
                            })
                        }
                    }
                    // Stored so that clearConnectionStatusListener can cancel the collecting
                    // coroutine for this device.
                    deviceConnectionStatusListeners[connectedDevice] = statusListenerJob
                    return true
                }
                "MbwblueApiConnectedDevice.clearConnectionStatusListener" -> {
                    val address = args.getString(0)
                    val connectedDevice = connectedDevicesPool.firstOrNull { it.address == address }!!
                    // Cancelling stops any further status results; a device with no listener makes
                    // this a no-op.
                    deviceConnectionStatusListeners[connectedDevice]?.cancel()
                    deviceConnectionStatusListeners.remove(connectedDevice)
                    return true
                }
            }
            // An unknown action: Cordova reports it to the caller as an invalid action.
            return false
        } catch (e: Exception) {
            // Catches only synchronous failures, such as bad arguments or a missing device in the
            // branches that do not launch a coroutine.
            Log.e(TAG, "Error executing Cordova command:", e)
            callbackContext.error(e.message)
            return false
        }
    }

    override fun getServiceName(): String {
        return "MbwbluePlugin"
    }

    companion object {
        private val TAG = MbwbluePlugin::class.simpleName
    }
}

/**
 * Sends no data, but with keepCallback set the JS side keeps waiting for a later result on this
 * CallbackContext.
 */
private fun deferResponse(callbackContext: CallbackContext) {
    val pluginResult = PluginResult(PluginResult.Status.NO_RESULT)
    pluginResult.keepCallback = true
    callbackContext.sendPluginResult(pluginResult)
}
