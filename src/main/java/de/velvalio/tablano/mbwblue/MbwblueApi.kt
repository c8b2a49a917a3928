/*
 * Wraps an MBWBLUE Bluetooth object and an MBus object, which are shared by every device object
 * made here. Reading availableDevices scans for devices. connect() on one of them opens the link
 * and returns a ConnectedDevice. That device reads static info, sets the receive mode, manages
 * crypto keys and polls radio frames into serializable messages. Device commands run on one
 * single-thread dispatcher, so calls from different coroutines reach the library one at a time.
 * connect() and destroy() close the device connected before, and destroy() must be the last call,
 * because later reads of the instance throw.
 */
package de.velvalio.tablano.mbwblue

import android.content.Context
import android.util.Log
import com.velvemex.mbusracxv3.MBWBLUE
import com.velvemex.mbusracxv3.MBus
import de.velvalio.tablano.mbwblue.MbwblueApi.ConnectedDevice.RadioFrameMessage.Data.DataRecord
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KProperty
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.atTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Owns the shared MBWBLUE and MBus objects and the device-thread dispatcher. It hands them to
 * every AvailableDevice and ConnectedDevice it creates.
 */
class MbwblueApi(context: Context) {

    /**
     * Created when the API is constructed. It is set to null only by destroy(), after which the
     * delegate below refuses access.
     */
    private var innerMbwblueInstance: MBWBLUE? = MBWBLUE("")
    /**
     * Each read goes through MbwblueInstanceDelegate.getValue. Once destroy() has nulled
     * innerMbwblueInstance, any later read throws IllegalStateException.
     */
    private val mbwblueInstance by MbwblueInstanceDelegate()

    /**
     * One MBus object for the whole API. Crypto keys and the fields of the last interpreted frame
     * live in it, so all devices see the same state.
     */
    private val mBusInstance = MBus(context, null)

    /**
     * A single thread, so device commands queued with withContext run strictly in order. Closing
     * it in destroy() ends that thread.
     */
    private val bluetoothCommunicationDispatcher = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    /** The device connected last; the next connect and destroy() close it. */
    private var connectedDevice: ConnectedDevice? = null

    /**
     * Each read rescans. AvailableDevicesList() refreshes the library's list, and the count and
     * the name and address per index are read from it afterwards. The result is a new list built
     * on the calling thread; it is not built on the device dispatcher.
     */
    val availableDevices: List<AvailableDevice> get() {
        mbwblueInstance.AvailableDevicesList()
        val count = mbwblueInstance.AvailableDevicesCount()
        return List(count) { i ->
            AvailableDevice(
                mbwblueInstance.AvailableDevicesName(i),
                mbwblueInstance.AvailableDevicesAddress(i),
                mbwblueInstance,
                mBusInstance,
                bluetoothCommunicationDispatcher
            )
        }
    }

    /**
     * Order matters. The device is closed first so that its coroutines stop. Then the dispatcher
     * is closed and the library object destroyed. Finally the reference is nulled, so
     * availableDevices fails fast afterwards.
     */
    @Synchronized
    fun destroy() {
        connectedDevice?.close()
        bluetoothCommunicationDispatcher.close()
        mbwblueInstance.Destroy()
        innerMbwblueInstance = null
    }

    /**
     * Property delegate that turns the nullable inner instance into a non-null MBWBLUE, or into an
     * IllegalStateException after destroy().
     */
    private inner class MbwblueInstanceDelegate {

        operator fun getValue(
            thisRef: MbwblueApi,
            property: KProperty<*>
        ): MBWBLUE = innerMbwblueInstance ?: error("MBWBLUE Instance has been destroyed already.")
    }

    /**
     * Inner class, so connect() can read and replace the outer connectedDevice.
     */
    inner class AvailableDevice(
        val name: String,
        val address: String,
        private val mbwblueInstance: MBWBLUE,
        private val mBusInstance: MBus,
        private val singleThreadDispatcher: CoroutineContext
    ) {

        @Throws(MbwblueDeviceConnectionException::class)
        suspend fun connect(): ConnectedDevice {
            // The MBWBLUE instance is shared, so any earlier connection is dropped, and its device
            // closed, before connecting to this address.
            connectedDevice?.close()
            // On the device thread, any current link is dropped before BTConnect is called. If
            // BTConnect returns false, MbwblueDeviceConnectionException is thrown and no
            // ConnectedDevice is created.
            withContext(singleThreadDispatcher) {
                mbwblueInstance.BTDisConnect()
                if (!mbwblueInstance.BTConnect(address)) throw MbwblueDeviceConnectionException(name, address)
            }
            // The new device becomes the one that the next connect() or destroy() will close. Its
            // init block starts the connection monitor at once.
            return ConnectedDevice(name, address, mbwblueInstance, mBusInstance, singleThreadDispatcher).also { connectedDevice = it }
        }
    }

    /**
     * A live link to one device. Its coroutines run in a scope bound to the device-thread
     * dispatcher and stop when connectionStatus becomes Disconnected.
     */
    class ConnectedDevice(
        val name: String,
        val address: String,
        internal val mbwblueInstance: MBWBLUE,
        internal val mBusInstance: MBus,
        private val singleThreadDispatcher: CoroutineContext
    ) {

        /**
         * Cancelling this scope ends both the connection monitor and any radio frame reader job.
         */
        private val coroutineScope = CoroutineScope(singleThreadDispatcher)

        /**
         * Starts as Connected. The only writes here set it to Disconnected, so a device never
         * comes back to Connected; a new connect() is needed.
         */
        private val _connectionStatus = MutableStateFlow(DeviceStatus.Connected)
        val connectionStatus: StateFlow<DeviceStatus> = _connectionStatus

        private var staticDeviceInfo: StaticDeviceInfo? = null

        private var radioFrameReaderJob: Job? = null

        /**
         * The monitor is launched on Dispatchers.IO. It switches to the device thread only for the
         * check itself, so its five-second waits do not occupy that thread.
         */
        init {
            // Checks the connection state every 5 seconds while the device is connected.
            coroutineScope.launch(Dispatchers.IO) {
                while (connectionStatus.value == DeviceStatus.Connected) {
                    Log.i("XXX", "Start checking connection state")
                    val connected = withContext(singleThreadDispatcher) { connected() }
                    if (!connected) {
                        _connectionStatus.value = DeviceStatus.Disconnected
                        // Cancels the monitor coroutine itself, so the following delay throws
                        // CancellationException and the loop ends.
                        coroutineScope.cancel()
                    }
                    Log.i("XXX", "Done checking connection state")
                    delay(5.seconds)
                }
            }
        }

        /** Ends the connection monitor and the radio frame reader, as when the connection is lost. */
        internal fun close() {
            // Setting the status before cancelling makes both loops exit even if one is between
            // suspension points.
            _connectionStatus.value = DeviceStatus.Disconnected
            coroutineScope.cancel()
        }

        /**
         * False when the ROM check fails or does not finish within its timeout.
         */
        private suspend fun connected(): Boolean = try {
            // Only a timeout is turned into false. Any other exception from the check propagates
            // to the monitor coroutine.
            connectedWithTimeout(this)
        } catch (e: TimeoutCancellationException) {
            false
        }

        /**
         * Delegates to receiveModeCheck with the shared instance and this device. setReceiveMode
         * sets the frequency and mode fields before calling it.
         */
        private suspend fun applyReceiveMode() = receiveModeCheck(mbwblueInstance, this)

        private suspend fun pollRadioGen3() = radioFrameCheck(this)

        private suspend fun pollRadio() = radioFrameLegCheck(this)

        @Throws(MbwblueDeviceCommunicationException::class)
        suspend fun getStaticDeviceInfo(): StaticDeviceInfo {
            // Cached after the first successful query, so later calls, including every pass of the
            // frame reader, skip the device commands.
            if (staticDeviceInfo != null) return staticDeviceInfo!!
            // The firmware version request and the ROM read are sent in this order on the device
            // thread. The first one that returns false throws, and nothing is cached.
            withContext(singleThreadDispatcher) {
                if (!mbwblueInstance.BTCMDRequestFirmwareVersionLeg())
                    throw MbwblueDeviceCommunicationException(this@ConnectedDevice, "BTCMDRequestFirmwareVersionLeg")
                if (!mbwblueInstance.BTCMDReadROMLeg())
                    throw MbwblueDeviceCommunicationException(this@ConnectedDevice, "BTCMDReadROMLeg")
            }
            // gen3 is true only when BTGen3 equals 1. It selects which poll the frame reader uses.
            staticDeviceInfo = StaticDeviceInfo(
                mbwblueInstance.BTGen3 == 1,
                mbwblueInstance.BTSerialNumber,
                mbwblueInstance.BTFWVersion,
                StaticDeviceInfo.DeviceType.entries.first { deviceType -> deviceType.internalValue == mbwblueInstance.BTDevType }
            )
            return staticDeviceInfo!!
        }

        @Throws(MbwblueDeviceCommunicationException::class)
        suspend fun setReceiveMode(
            frequency: Frequency,
            receiveMode: ReceiveMode
        ) {
            // Both values are written into the shared instance, then applied on the device thread.
            // The receive mode settings therefore affect every user of that instance.
            mbwblueInstance.BTCurReceiverFreq = frequency.internalValue
            mbwblueInstance.BTCurReceiveMode = receiveMode.internalValue
            withContext(singleThreadDispatcher) { applyReceiveMode() }
        }

        @Throws(IllegalStateException::class, MBusCallException::class)
        suspend fun addCryptoKey(cryptoKey: CryptoKey) {
            // Counts are indexed by keyType 0 to 3 and live in the companion, so they are shared
            // by every device in the process. The count goes up before the MBus call and back down
            // if that call fails.
            with(CryptoKey.keyLimitsByType[cryptoKey.keyType]) {
                if (currentCount < limit)
                    ++currentCount
                else error("No more keys can be added for key type ${cryptoKey.keyType}.")
            }
            withContext(singleThreadDispatcher) {
                // Passes the key type, -1, the hex key and an extra string. The extra string is
                // empty for types 0 and 1, the manufacturer code for type 2, and the address for
                // type 3.
                if (!mBusInstance.CryptoKeysAddOrModify(
                        cryptoKey.keyType,
                        -1,
                        cryptoKey.keyHexString,
                        when (cryptoKey) {
                            is CryptoKey.Key0 -> ""
                            is CryptoKey.Key1 -> ""
                            is CryptoKey.Key2 -> cryptoKey.manufacturerCode
                            is CryptoKey.Key3 -> cryptoKey.address
                        }
                    )
                ) {
                    // Rolls back the count reserved above, so a failed call does not use up a
                    // slot.
                    --CryptoKey.keyLimitsByType[cryptoKey.keyType].currentCount
                    throw MBusCallException(this@ConnectedDevice, "CryptoKeysAddOrModify")
                }
            }
        }

        @Throws(MBusCallException::class)
        suspend fun clearCryptoKeys() {
            withContext(singleThreadDispatcher) {
                // Walks key types 0 to 3, the indices of keyLimitsByType. For each type it deletes
                // by index up to the count reported when that loop starts. The first failed delete
                // throws.
                for (i in CryptoKey.keyLimitsByType.indices)
                    for (j in 0 until mBusInstance.CryptoKeysGetKeyCount(i))
                        if (!mBusInstance.CryptoKeysDelete(i, j))
                            throw MBusCallException(this@ConnectedDevice, "CryptoKeysDelete")
            }
            // Reached only when every delete returned true. After a failure the local counts keep
            // their earlier values.
            CryptoKey.keyLimitsByType.forEach { it.currentCount = 0 }
        }

        fun setRadioFrameListener(
            delayBetweenPolls: Duration = 200.milliseconds,
            listener: (RadioFrameMessage) -> Unit
        ) {
            // Only one reader job exists at a time, so setting a new listener stops the previous
            // one.
            radioFrameReaderJob?.cancel()
            // Launched in the device scope, so the loop and every listener call run on the device
            // thread. The loop stops when the status leaves Connected or the scope is cancelled.
            radioFrameReaderJob = coroutineScope.launch {
                while (connectionStatus.value == DeviceStatus.Connected) {
                    try {
                        // The first pass may query the device. MbwblueDeviceCommunicationException
                        // is reported to the listener and ends this job.
                        val interpreted = if (getStaticDeviceInfo().gen3)
                            // The poll returns null when no frame is ready, false when
                            // interpretation failed, and true when the frame's fields are ready in
                            // mBusInstance.
                            withContext(singleThreadDispatcher) { pollRadioGen3() }
                        else
                            withContext(singleThreadDispatcher) { pollRadio() }
                        // Null means no frame yet. The next poll waits too, so that other calls
                        // get the device thread.
                        if (interpreted == null) { delay(delayBetweenPolls); continue }
                        // Both of these failures are caught below, reported to the listener, and
                        // polling goes on.
                        if (!interpreted) throw MBusCallException(this@ConnectedDevice, "Interpret")
                        if (!mBusInstance.IsValid) throw MBusCallException(this@ConnectedDevice, "IsValid")
                        // All values are read from the shared MBus object right after a successful
                        // interpretation, before the next poll can overwrite them.
                        listener(
                            RadioFrameMessage.Data(
                                dateTime = LocalDateTime(
                                    year = mBusInstance.RecYear,
                                    monthNumber = mBusInstance.RecMonth,
                                    dayOfMonth = mBusInstance.RecDay,
                                    hour = mBusInstance.RecHour,
                                    minute = mBusInstance.RecMinute,
                                    second = mBusInstance.RecSecond,
                                    nanosecond = 0
                                ),
                                manufacturerCode = mBusInstance.ManFieldTPL,
                                address = mBusInstance.AdrFieldTPL,
                                statusCode = mBusInstance.TPLStatus.toUByte(),
                                signalStrength = mbwblueInstance.BTTelgRSSI / 100.0f,
                                dataRecords = List(mBusInstance.DRCount) { i ->
                                    when {
                                        // Only records with storage number 0 are kept; any higher
                                        // storage number is skipped.
                                        mBusInstance.DRDIF_Storage[i] > 0 -> null
                                        // Matchers are tried in order, Date before VolumeInM3. The
                                        // first matching VIF decides how DRValueStr is parsed.
                                        checkVifCodeBitmask(mBusInstance.DRVIF[i], DataRecord.Date) -> {
                                            // The value is split on a space. The first part is
                                            // parsed as an ISO date and the optional second part
                                            // as an ISO time. Without a time, midnight is used.
                                            val dateAndTime = mBusInstance.DRValueStr[i].split(" ")
                                            val date = LocalDate.parse(dateAndTime[0])
                                            val time = dateAndTime.getOrNull(1)
                                                ?.let { LocalTime.parse(it) }
                                                ?: LocalTime.fromSecondOfDay(0)
                                            DataRecord.Date(date.atTime(time))
                                        }

                                        checkVifCodeBitmask(mBusInstance.DRVIF[i], DataRecord.VolumeInM3) -> {
                                            // The value string is parsed as a decimal number.
                                            DataRecord.VolumeInM3(
                                                mBusInstance.DRValueStr[i].toFloat()
                                            )
                                        }

                                        else -> {
                                            // Records with any other VIF are logged and dropped
                                            // instead of failing the frame.
                                            Log.w(
                                                "MbwblueApi",
                                                "Unknown radio frame with VIF code 0x${mBusInstance.DRVIB[i]}."
                                            )
                                            null
                                        }
                                    }
                                }.filterNotNull()
                            )
                        )
                    } catch (e: MBusCallException) {
                        // After an MBus error the loop carries on with the next poll after the
                        // usual delay.
                        Log.e("MbwblueApi", "MBus call error:", e)
                        listener(RadioFrameMessage.Error(e.message ?: "Mbwblue device communication error."))
                    } catch (e: MbwblueDeviceCommunicationException) {
                        Log.e("MbwblueApi", "Mbwblue device communication error:", e)
                        listener(RadioFrameMessage.Error(e.message ?: "Mbwblue device communication error."))
                        // A device command failure, raised by getStaticDeviceInfo, ends the reader
                        // job. The connection monitor keeps running.
                        break
                    }
                    // Waits after each delivered frame or reported MBus error, so that queued
                    // calls get the device thread.
                    delay(delayBetweenPolls)
                }
            }
        }

        /**
         * Stops only the reader. The connection monitor keeps running, and setRadioFrameListener
         * can start a new reader later.
         */
        fun clearRadioFrameListener() {
            radioFrameReaderJob?.cancel()
            radioFrameReaderJob = null
        }

        /**
         * Parsed as (vifCode and filter) == check, because named infix functions bind tighter than
         * ==. Example: 0x6d and 0xfe gives 0x6c, which matches Date.
         */
        private fun checkVifCodeBitmask(vifCode: Int, matcher: DataRecord.BitMaskMatcher): Boolean =
            vifCode and matcher.vifCodeBitmaskFilter == matcher.vifCodeBitmaskCheckValue

        /**
         * Serialized polymorphically, with "data" or "error" as the class discriminator.
         */
        @Serializable
        sealed interface RadioFrameMessage {

            @SerialName(value = "data")
            @Serializable
            data class Data(
                val dateTime: LocalDateTime,
                val manufacturerCode: String,
                val address: String,
                val statusCode: UByte,
                val signalStrength: Float,
                val dataRecords: List<DataRecord>
            ) : RadioFrameMessage {

                @Serializable
                sealed interface DataRecord {

                    /**
                     * Implemented by the companions of the record types, so a type name such as
                     * DataRecord.Date can be passed directly as the matcher.
                     */
                    sealed interface BitMaskMatcher {
                        val vifCodeBitmaskFilter: Int
                        val vifCodeBitmaskCheckValue: Int
                    }

                    @SerialName(value = "date")
                    @Serializable
                    data class Date(
                        val dateTime: LocalDateTime
                    ) : DataRecord {

                        companion object : BitMaskMatcher {
                            /**
                             * The mask clears the lowest bit, so VIF codes 0x6c and 0x6d both
                             * count as Date.
                             */
                            override val vifCodeBitmaskFilter: Int = 0xfe
                            override val vifCodeBitmaskCheckValue: Int = 0x6c
                        }
                    }

                    @SerialName(value = "volumeInM3")
                    @Serializable
                    data class VolumeInM3(
                        val value: Float
                    ) : DataRecord {

                        companion object : BitMaskMatcher {
                            /**
                             * The mask clears the lowest three bits, so VIF codes 0x10 through
                             * 0x17 all count as VolumeInM3.
                             */
                            override val vifCodeBitmaskFilter: Int = 0xf8
                            override val vifCodeBitmaskCheckValue: Int = 0x10
                        }
                    }
                }
            }

            /**
             * Carries the message of the caught exception, or a fixed text when that message is
             * null.
             */
            @SerialName(value = "error")
            @Serializable
            data class Error(val error: String) : RadioFrameMessage
        }

        /**
         * Built once per device by getStaticDeviceInfo from the fields that the two device
         * commands fill in.
         */
        @Serializable
        data class StaticDeviceInfo(
            val gen3: Boolean,
            val serialNumber: String,
            val firmwareVersion: String,
            val deviceType: DeviceType
        ) {

            /**
             * internalValue is the string that getStaticDeviceInfo compares with BTDevType.
             */
            @Serializable(with = DeviceTypeSerializer::class)
            enum class DeviceType(override val internalValue: String) :
                StringInternalValueEnum<DeviceType> {
                MBT1BLUE_868("MBT1BLUE 868"),
                MBT1BLUE_434("MBT1BLUE 434"),
                MBWBLUE_868_V2("MBWBLUE 868 V2"),
                MBWBLUE_434_V2("MBWBLUE 434 V2"),
                MBWBLUE_868_V3("MBWBLUE 868 V3"),
                MBWBLUE_434_V3("MBWBLUE 434 V3")
            }
        }

        /**
         * keyType indexes keyLimitsByType and is passed to the MBus call. Each subtype fixes it
         * and checks its own field lengths when constructed.
         */
        @Serializable
        sealed interface CryptoKey {

            val keyHexString: String
            val keyType: Int

            companion object {

                /**
                 * currentCount is mutable and is changed by addCryptoKey and clearCryptoKeys.
                 */
                data class KeyLimit(val limit: Int, var currentCount: Int)

                // Maximum and current number of keys, indexed by key type.
                val keyLimitsByType = listOf(
                    KeyLimit(limit = 10, currentCount = 0),
                    KeyLimit(limit = 5, currentCount = 0),
                    KeyLimit(limit = 50, currentCount = 0),
                    KeyLimit(limit = 933, currentCount = 0)
                )
            }

            @SerialName(value = "keyType0")
            @Serializable
            data class Key0(override val keyHexString: String) :
                CryptoKey {

                override val keyType: Int = 0

                init {
                    // Only the length is checked: 32 characters, 16 bytes. The characters
                    // themselves are not checked to be hex.
                    require(keyHexString.length == 16 * 2) { "Key has to be a 128 bit hex string." }
                }
            }

            @SerialName(value = "keyType1")
            @Serializable
            data class Key1(override val keyHexString: String) :
                CryptoKey {

                override val keyType: Int = 1

                init {
                    // 16 characters, that is 8 bytes; the characters themselves are not checked.
                    require(keyHexString.length == 8 * 2) { "Key has to be a 64 bit hex string." }
                }
            }


            @SerialName(value = "keyType2")
            @Serializable
            data class Key2(
                override val keyHexString: String,
                val manufacturerCode: String
            ) : CryptoKey {

                override val keyType: Int = 2

                init {
                    require(keyHexString.length == 16 * 2) { "Key has to be a 128 bit hex string." }
                    // Exactly three characters; the content is not checked.
                    require(manufacturerCode.length == 3) { "Manufacturer code has to be a string of length 3." }
                }
            }

            @SerialName(value = "keyType3")
            @Serializable
            data class Key3(
                override val keyHexString: String,
                val address: String
            ) : CryptoKey {

                override val keyType: Int = 3

                init {
                    require(keyHexString.length == 16 * 2) { "Key has to be a 128 bit hex string." }
                    // Exactly eight characters, 4 bytes written as hex; the content is not
                    // checked.
                    require(address.length == 4 * 2) { "Address has to be a string of length 8." }
                }
            }
        }

        /**
         * internalValue is written to BTCurReceiveMode by setReceiveMode.
         */
        @Serializable(with = ReceiveModeSerializer::class)
        enum class ReceiveMode(override val internalValue: Int) :
            IntInternalValueEnum<ReceiveMode> {
            TAndCFrames(0x00),
            SFrames(0x01),
        }

        @Serializable(with = FrequencySerializer::class)
        enum class Frequency(override val internalValue: Int) :
            IntInternalValueEnum<Frequency> {
            F434(434),
            F868(868)
        }

        /**
         * Connected only until the monitor's check fails or close() runs.
         */
        enum class DeviceStatus {
            Connected, Disconnected
        }
    }

    /**
     * Thrown by connect() when BTConnect returns false.
     */
    class MbwblueDeviceConnectionException(name: String, address: String) : Exception(
        "Failed to established a connection with the device '$name'@$address."
    )

    /**
     * Thrown by getStaticDeviceInfo when one of its commands returns false. Inside the frame
     * reader it ends the job.
     */
    class MbwblueDeviceCommunicationException(
        connectedDevice: ConnectedDevice,
        command: String
    ) : Exception(
        "Failed to send command '$command' to device '${connectedDevice.name}'@${connectedDevice.address}."
    )

    /**
     * Thrown by addCryptoKey and clearCryptoKeys when an MBus call returns false, and inside the
     * frame reader when interpretation or validation fails.
     */
    class MBusCallException(
        connectedDevice: ConnectedDevice,
        command: String
    ) : Exception(
        "Failed to call command '$command' of MBus interface of device '${connectedDevice.name}'@${connectedDevice.address}."
    )
}
