/*
 * Wraps Android's Bluetooth Low Energy APIs behind calls keyed by strings and reports each outcome
 * to one BluetoothCallbacks delegate. Scans are requested through ActivityInteractions and carried
 * out by doStartScan and doStopScan, whose ScanCallback forwards every device found. Connecting
 * opens one BluetoothGatt per device address and keeps it in gattMap. The shared gattCallback
 * drives the rest: a connection triggers service discovery, which reports the services and then
 * each service's characteristics, and reads, notifications and descriptor writes are forwarded
 * with uppercase UUID strings. Subscribe, read and write calls look up the stored GATT and resolve
 * the characteristic from short or full UUID strings, so they only succeed after both connection
 * and service discovery have completed.
 */
package com.dorlato.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ActivityCompat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * setDelegates has to be called before initialize or any other method that logs, because debug and
 * checkBluetoothStatus use the lateinit callbacks field and would throw
 * UninitializedPropertyAccessException otherwise.
 */
class VeloBluetoothManager(private val context: Context) {

    /**
     * Set true by onScanStarted and false by onScanStopped, so it follows the scanner calls in
     * doStartScan and doStopScan rather than the requests; setScanning lets callers overwrite it
     * directly.
     */
    private var isScanning = false
    /**
     * Filter list read by doStartScan; scanForDevices replaces it before each request, and an
     * empty list means no service filter.
     */
    var scanForUUIDs: List<UUID> = emptyList()

    /**
     * Resolved once on first use; null when the system returns no BluetoothManager, in which case
     * the scan and connect methods return early.
     */
    val bluetoothAdapter: BluetoothAdapter? by lazy {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        manager?.adapter
    }

    private lateinit var callbacks: BluetoothCallbacks
    lateinit var activityInteractions: ActivityInteractions
    fun isScanning(): Boolean = isScanning

    fun setScanning(value: Boolean) {
        isScanning = value
    }

    /**
     * Builds activityInteractions, which scanForDevices and stopScan depend on, then reports the
     * adapter state to the delegate; missing permissions are only logged, not enforced.
     */
    fun initialize() {
        activityInteractions = ActivityInteractions(this, context)
        debug("Initialized VPRBluetoothManager (Android!)")
        if (!hasBluetoothPermissions()) {
            debug("Bluetooth permissions missing \u2013 must be granted before scanning.")
        }
        checkBluetoothStatus()
    }

    /**
     * Returns true only when both runtime permissions are granted.
     */
    private fun hasBluetoothPermissions(): Boolean =
        ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun checkBluetoothStatus() {
        // A null adapter counts as disabled, so the delegate still receives false rather than no
        // report.
        val enabled = bluetoothAdapter?.isEnabled == true
        callbacks.onBluetoothStatusUpdate(enabled)
        debug("Bluetooth state updated $enabled")
    }

    fun pingMe() {
        debug("Pong")
    }

    // ----------------------
    // Scanning
    // ----------------------
    fun scanForDevices(scanForUUIDs: List<UUID> = listOf())
    {
        debug("Start Scan requested")
        // An active scan is asked to stop before the filter list is replaced.
        if (isScanning) {
            stopScan()
        }
        this.scanForUUIDs = scanForUUIDs
        val uuidLabels = scanForUUIDs.joinToString(", ") {
            it.toString()
        }
        debug("Requesting to scan devices by ${scanForUUIDs.size} service(s): $uuidLabels")
        // This is only a request; the scanner itself is started in doStartScan, which reads the
        // scanForUUIDs stored just above.
        activityInteractions.requestStartScan()
    }

    fun stopScan() {
        debug("Stop Scan requested")
        activityInteractions.requestStopScan()
    }

    private fun onScanStarted() {
        debug("Scanning for devices")
        isScanning = true
    }

    private fun onScanStopped()
    {
        if (isScanning) {
            debug("Stopped scanning")
        }
        isScanning = false
    }

    // ----------------------
    // Scanning logic
    // ----------------------
    fun doStartScan() {
        // Without an adapter or an LE scanner (for example while Bluetooth is off) the method
        // returns silently and isScanning stays unchanged.
        val adapter = bluetoothAdapter ?: return
        val scanner: BluetoothLeScanner = adapter.bluetoothLeScanner ?: return

        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val filters = mutableListOf<ScanFilter>()
        // One filter per UUID; Android reports a device that matches any of them, and with no
        // filters every advertising device is reported.
        if (scanForUUIDs.isNotEmpty()) {
            for (uuid in scanForUUIDs) {
                filters.add(ScanFilter.Builder()
                    .setServiceUuid(ParcelUuid(uuid))
                    .build())
            }
        }

        scanner.startScan(filters, settings, scanCallback)
        // isScanning is set right after startScan returns; a later onScanFailed only logs and
        // leaves it true.
        onScanStarted()
    }

    fun doStopScan() {
        val adapter = bluetoothAdapter ?: return
        val scanner: BluetoothLeScanner = adapter.bluetoothLeScanner ?: return
        // stopScan must receive the same callback instance that startScan got, which is why
        // scanCallback is a single field.
        scanner.stopScan(scanCallback)
        onScanStopped()
    }


    /**
     * Shared by start and stop; batch results are unpacked and take the same path as single
     * results.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            if (result == null) return
            handleScanResult(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            results?.forEach { handleScanResult(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            debug("Scan failed with error code: $errorCode")
        }
    }

    private fun handleScanResult(result: ScanResult) {
        // Results that carry no device are dropped.
        val device: BluetoothDevice = result.device ?: return
        val deviceId = device.address // BLE MAC address
        // A device that reports no name is passed on as Unknown.
        val name = device.name ?: "Unknown"
        val rssi = result.rssi.toDouble()

        // Advertised service UUIDs are uppercased with Locale.ROOT so the strings are the same on
        // any device locale; a record without them yields an empty list.
        val serviceUUIDs = result.scanRecord?.serviceUuids?.map { it.uuid.toString().uppercase(Locale.ROOT) } ?: emptyList()

        debug("Discovered device $deviceId")
        callbacks.onDiscoverDevice(deviceId, name, serviceUUIDs, rssi)
    }

    // ----------------------
    // Connect / Disconnect
    // ----------------------
    fun connectToDevice(deviceId: String) {
        debug("(TRYCONNECT) Connect to device: $deviceId")
        // A null adapter leaves device null and ends the call in the check below.
        val device = bluetoothAdapter?.getRemoteDevice(deviceId)
        if (device == null) {
            debug("Device $deviceId not found via getRemoteDevice.")
            return
        }

        // Stop scanning before connecting
        stopScan()

        debug("Connecting to device: $deviceId")
        // autoConnect false asks for a direct connection attempt; the outcome arrives in
        // gattCallback.onConnectionStateChange.
        val gatt = device.connectGatt(context, false, gattCallback)
        // put returns the GATT previously stored for the same address, and that one is closed, so
        // each address keeps at most one open client.
        gattMap.put(deviceId, gatt)?.close()
    }

    fun disconnectFromDevice(deviceId: String) {
        val gatt = gattMap[deviceId]
        if (gatt != null) {
            debug("Disconnecting from device: $deviceId")
            // Only disconnects; the entry stays in gattMap until STATE_DISCONNECTED arrives and
            // the callback removes and closes it.
            gatt.disconnect()
            // The callback in gattCallback will handle the onDisconnect in callbacks
        } else {
            debug("No GATT found for device $deviceId")
        }
    }

    // ----------------------
    // GATT Callback
    // ----------------------
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            if (gatt == null) return
            val deviceAddress = gatt.device.address
            // Branches are checked in order, so a drop with an error status still goes through the
            // disconnect branch; onFailConnectToDevice fires only for other states with a
            // non-success status.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                debug("Connected to device $deviceAddress")
                callbacks.onConnectToDevice(deviceAddress)
                // Discovery starts right after connecting; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                debug("Device $deviceAddress disconnected (status: $status)")
                callbacks.onDisconnectFromDevice(deviceAddress)
                // Removing and closing here lets connectToDevice open a fresh client for the same
                // address later.
                gattMap.remove(deviceAddress)
                gatt.close()
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // Possibly a connection error
                debug("Failed to connect to $deviceAddress (status: $status)")
                callbacks.onFailConnectToDevice(deviceAddress)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            if (gatt == null) return
            val deviceAddress = gatt.device.address
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Services are reported first, then one onDiscoverCharacteristics per service in
                // the same order.
                val services = gatt.services ?: emptyList<BluetoothGattService>()
                val serviceUUIDs = services.map { it.uuid.toString().uppercase(Locale.ROOT) }
                debug("Discovered services for $deviceAddress")
                callbacks.onDiscoverServices(deviceAddress, serviceUUIDs)

                // Discover characteristics for each service
                for (service in services) {
                    discoverCharacteristics(gatt, service)
                }
            } else {
                debug("Error discovering services (status: $status)")
            }
        }

        private fun discoverCharacteristics(gatt: BluetoothGatt, service: BluetoothGattService) {
            val deviceAddress = gatt.device.address
            val svcUUID = service.uuid.toString().uppercase(Locale.ROOT)
            val characteristics = service.characteristics
            // Characteristic UUIDs are uppercased like the service UUIDs, so the delegate gets one
            // format throughout.
            val charUUIDs = characteristics.map { it.uuid.toString().uppercase(Locale.ROOT) }
            debug("Discovered characteristics for $deviceAddress service $svcUUID")
            callbacks.onDiscoverCharacteristics(deviceAddress, svcUUID, charUUIDs)
        }

        // Notifications and indications from subscribed characteristics arrive here and take the
        // same path as successful reads.
        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            if (gatt == null || characteristic == null) return
            handleCharacteristicUpdate(gatt, characteristic)
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (gatt == null || characteristic == null) return
            // Successful reads reach the delegate through the same onReceiveData call as
            // notifications, so the delegate cannot tell the two apart.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicUpdate(gatt, characteristic)
            } else {
                debug("Error reading characteristic (status: $status)")
            }
        }

        // Write outcomes are only logged, never passed to the delegate.
        override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
            if (gatt == null || characteristic == null) return
            val charUUID = characteristic.uuid.toString()
            if (status == BluetoothGatt.GATT_SUCCESS) {
                debug("Successfully wrote to characteristic $charUUID")
            } else {
                debug("Error writing to characteristic $charUUID (status: $status)")
            }
        }

        override fun onDescriptorWrite(
            gatt: BluetoothGatt?,
            descriptor: BluetoothGattDescriptor?,
            status: Int
        ) {
            if (descriptor == null) return
            if (status == BluetoothGatt.GATT_SUCCESS)
            {
                // True when the written value equals either the notify or the indicate enable
                // value; a disable write gives false.
                val enabledNotify = (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        || descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))

                // Uses a placeholder address when gatt is null, so the delegate is still called.
                val deviceId = gatt?.device?.address ?: "UnKnOwN"
                val charUUID = descriptor.characteristic.uuid.toString().uppercase(Locale.ROOT)
                val svcUUID = descriptor.characteristic.service.uuid.toString().uppercase(Locale.ROOT)

                debug("Notification state changed for $deviceId, service $svcUUID, char $charUUID (status: $status)")
                // Argument order here is characteristic before service.
                callbacks.onUpdateNotificationState(deviceId, charUUID, svcUUID, enabledNotify)
            }else
            {
                debug("onDescriptorWrite override fun: Write failure")
            }
        }
    }

    private fun handleCharacteristicUpdate(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        val deviceId = gatt.device.address
        val charUUID = characteristic.uuid.toString().uppercase(Locale.ROOT)
        val svcUUID = characteristic.service.uuid.toString().uppercase(Locale.ROOT)
        // When the value is null, nothing is logged or forwarded.
        val data = characteristic.value  // raw ByteArray?
        if (data != null) {
            // Each byte is printed as two uppercase hex digits and the bytes are joined by dashes,
            // e.g. 0x0A and 0xFF become 0A-FF.
            val asHex = data.joinToString(separator = "-") { String.format("%02X", it) }
            debug("Received data from $deviceId service $charUUID length: ${data.size} >> $asHex")
            // forward data to our callbacks
            callbacks.onReceiveData(deviceId, charUUID, svcUUID, data)
        }
    }

    // ----------------------
    // Subscribe / Notify / Read / Write
    // ----------------------
    fun subscribeToCharacteristic(
        deviceId: String,
        serviceUUID: String,
        characteristicUUID: String,
        shouldSubscribe: Boolean
    ) {
        // Every GATT operation below needs a connection opened by connectToDevice that has not yet
        // disconnected.
        val gatt = gattMap[deviceId] ?: run {
            debug("No GATT for device $deviceId")
            return
        }

        val characteristic = resolveCharacteristic(gatt, serviceUUID, characteristicUUID)
        if (characteristic == null) {
            debug("Characteristic $characteristicUUID on service $serviceUUID not found for subscribe")
            return
        }

        debug("Subscribing status: $shouldSubscribe for characteristic $characteristicUUID on service $serviceUUID on device $deviceId")
        // Only the notify property is checked; a characteristic without it falls into the else
        // branch.
        if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            // This only enables delivery on the local side; the peer starts sending once the
            // configuration descriptor below is written, and the result comes back in
            // onDescriptorWrite.
            gatt.setCharacteristicNotification(characteristic, shouldSubscribe)
            val descriptor = characteristic.getDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)
            )
            // Without that descriptor only the local setting changes, and
            // onUpdateNotificationState is never called.
            if (descriptor != null) {
                descriptor.value = if (shouldSubscribe) {
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                } else {
                    BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                }
                gatt.writeDescriptor(descriptor)
            }
        } else {
            debug("Characteristic $characteristicUUID does not contain .notify property for subscribing")
        }
    }

    fun notifyCharacteristic(
        deviceId: String,
        serviceUUID: String,
        characteristicUUID: String,
        data: ByteArray?
    ) {
        val gatt = gattMap[deviceId] ?: run {
            debug("No GATT for device $deviceId")
            return
        }
        val characteristic = resolveCharacteristic(gatt, serviceUUID, characteristicUUID)
        if (characteristic == null) {
            debug("Characteristic $characteristicUUID on service $serviceUUID not found for notify")
            return
        }

        // Null data is rejected only after the GATT and characteristic were found, so those log
        // messages come first.
        data ?: run {
            debug("Can't write null data")
            return
        }
        debug("Writing ${data.size} bytes to characteristic $characteristicUUID")
        // API 33 and later take the bytes as an argument, while older versions stage them in
        // characteristic.value before writing; WRITE_TYPE_DEFAULT asks the peer for a response,
        // whose status is logged in onCharacteristicWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            gatt.writeCharacteristic(characteristic)
        }
    }

    fun readCharacteristic(
        deviceId: String,
        serviceUUID: String,
        characteristicUUID: String
    ) {
        val gatt = gattMap[deviceId] ?: run {
            debug("No GATT for device $deviceId")
            return
        }
        val characteristic = resolveCharacteristic(gatt, serviceUUID, characteristicUUID)
        if (characteristic == null) {
            debug("Characteristic $characteristicUUID not found for read")
            return
        }
        debug("Reading characteristic ${characteristic.uuid}")
        // The value arrives later in onCharacteristicRead and is forwarded as received data.
        gatt.readCharacteristic(characteristic)
    }

    fun writeCharacteristic(
        deviceId: String,
        serviceUUID: String,
        characteristicUUID: String,
        data: ByteArray
    ) {
        val gatt = gattMap[deviceId] ?: run {
            debug("No GATT for device $deviceId")
            return
        }
        val characteristic = resolveCharacteristic(gatt, serviceUUID, characteristicUUID)
        if (characteristic == null) {
            debug("Characteristic $characteristicUUID not found")
            return
        }

        // Same version split as notifyCharacteristic, but with WRITE_TYPE_NO_RESPONSE, so the peer
        // sends no acknowledgement.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = data
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            gatt.writeCharacteristic(characteristic)
        }
    }

    // ----------------------
    // Helpers
    // ----------------------
    private fun resolveCharacteristic(
        gatt: BluetoothGatt,
        serviceUUIDString: String,
        characteristicUUIDString: String
    ): BluetoothGattCharacteristic? {
        // Returns null for an unparsable UUID, for a service absent from the last discovery, or
        // for a missing characteristic; callers treat all three as not found.
        val svcUUID = parseUuid(serviceUUIDString) ?: return null
        val charUUID = parseUuid(characteristicUUIDString) ?: return null

        val service: BluetoothGattService = gatt.getService(svcUUID) ?: return null
        return service.getCharacteristic(charUUID)
    }

    /**
     * Parses a 16-bit short UUID or a full 128-bit UUID string; returns null if invalid.
     */
    private fun parseUuid(uuidStr: String): UUID? {
        // A 4-character string is placed into the Bluetooth base UUID, e.g. ABCD becomes
        // 0000ABCD-0000-1000-8000-00805F9B34FB; any other length must be a full UUID, and anything
        // UUID.fromString rejects becomes null.
        return try {
            // If 4 chars, we assume 16-bit short UUID => expand:
            if (uuidStr.length == 4) {
                // short
                UUID.fromString("0000$uuidStr-0000-1000-8000-00805F9B34FB")
            } else {
                // assume full
                UUID.fromString(uuidStr)
            }
        } catch (ex: IllegalArgumentException) {
            null
        }
    }

    // ----------------------
    // Deinit
    // ----------------------
    fun deinitialize() {
        // Only requests the stop through activityInteractions.
        stopScan()
        // close any GATT connections
        for (gatt in gattMap.values) {
            // Closed without calling disconnect, and this method never calls
            // onDisconnectFromDevice for these connections.
            gatt.close()
        }
        gattMap.clear()
        debug("Deinitialized manager")
    }

    // ----------------------
    // Delegates / Interface
    // ----------------------
    fun setDelegates(callbacks: BluetoothCallbacks) {
        // Replaces the delegate used by every later report, including debug output.
        this.callbacks = callbacks
    }

    // ----------------------
    // Debug log
    // ----------------------
    fun debug(message: String) {
        // Every log line goes both to Logcat under TAG and to the delegate's onPing, so the
        // delegate sees the full trace.
        val output = "VPRBluetooth: $message"
        Log.d(TAG, output)
        callbacks.onPing(output)
    }

    companion object {
        private const val TAG = "VPRBluetooth"
        /**
         * UUID of the Client Characteristic Configuration descriptor that
         * subscribeToCharacteristic writes.
         */
        private const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
    }

    // ----------------------
    // Utility storage for opened GATT connections
    // ----------------------
    private val gattMap = ConcurrentHashMap<String, BluetoothGatt>()

}
