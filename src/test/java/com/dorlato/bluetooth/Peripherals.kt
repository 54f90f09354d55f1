/*
 * Plays the Bluetooth radio and its peripherals through Robolectric's shadows, and records what
 * the plugin reports. Peripherals advertises devices to the shadow scanner and hands results to
 * the latest scan. It offers a GATT service and raises connection changes and notifications on the
 * GATT that the plugin opened. Events implements BluetoothCallbacks by turning every call into one
 * text line. The tests compare those lines with the constants declared here.
 */
package com.dorlato.bluetooth

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * Full 128-bit ids in upper case, so the strings that tests build match the ids the plugin
 * reports.
 */
const val HEART_RATE = "0000180D-0000-1000-8000-00805F9B34FB"
const val BATTERY = "0000180F-0000-1000-8000-00805F9B34FB"
const val THERMOMETER = "00001809-0000-1000-8000-00805F9B34FB"
const val MEASUREMENT = "00002A37-0000-1000-8000-00805F9B34FB"
const val NOTIFY_READ_WRITE = PROPERTY_NOTIFY or PROPERTY_READ or PROPERTY_WRITE

/** The radio and the peripherals around it, played by Robolectric's Bluetooth shadows. */
class Peripherals(context: Context) {
    /**
     * The adapter is shared by the radio and the plugin, because both get it from the same
     * context's system service.
     */
    val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * A getter, so each access reads the scanner's current list of active scans.
     */
    val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    init {
        // Enabled from the start, so set-up reports true.
        shadowOf(adapter).setEnabled(true)
    }

    /** A device that advertises one 16-bit service; stored for the scans whose filters match it. */
    fun advertise(address: String, name: String?, service: String): ScanResult {
        val device = adapter.getRemoteDevice(address)
        name?.let { shadowOf(device).setName(it) }
        // The upper 32 bits of the id give the short id, e.g. HEART_RATE gives 0x0000180D, which
        // is 0x180D.
        val short = (UUID.fromString(service).mostSignificantBits ushr 32).toInt()
        // The last two bytes carry the short id low byte first, e.g. 0x0D then 0x18 for 0x180D.
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 3, 3, short.toByte(), (short shr 8).toByte()))
        // RSSI -60 is reported as -60.0, and addScanResult keeps the result for scans started
        // later.
        return ScanResult(device, record, -60, 0L).also { scanner.addScanResult(it) }
    }

    /** Hands results to the latest scan as the radio would, whatever its filters. */
    fun deliver(results: List<ScanResult>) = results.forEach {
        // Goes to the most recent scan only. With no active scan, last() throws.
        scanner.activeScans.last().scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it)
    }

    /**
     * The latest GATT the device opened, which is the one from the most recent connect.
     */
    fun gatt(address: String): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /** After connectToDevice: gives the GATT one service whose characteristic can notify, be read and be written. */
    fun offerService(address: String, properties: Int = NOTIFY_READ_WRITE): BluetoothGattCharacteristic {
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(MEASUREMENT), properties, 0)
        // The descriptor that subscribing writes the enable and disable values to.
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(UUID.fromString(HEART_RATE), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        // Added to the shadow's discoverable services, so it only shows up on a discovery that
        // runs after this call.
        shadowOf(gatt(address)).addDiscoverableService(service)
        return characteristic
    }

    /** The link comes up as the GATT's own connect() brings it, so that its disconnect() reports back. */
    fun connect(address: String) = shadowOf(gatt(address)).notifyConnection(address)

    fun connectionChange(address: String, status: Int, state: Int) =
        shadowOf(adapter.getRemoteDevice(address)).simulateGattConnectionChange(status, state)

    /** A notification as the radio delivers one. */
    fun notify(address: String, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        @Suppress("DEPRECATION")
        characteristic.value = value
        val gatt = gatt(address)
        // Calls the plugin's GATT callback directly, with the value both cached on the
        // characteristic and passed as an argument.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, value)
    }

    companion object {
        fun grantPermissions(activity: Activity) =
            shadowOf(activity).grantPermissions(android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT)
    }
}

/** The host's BluetoothCallbacks: every call as one line, bytes as hex; printed too when [print] is set. */
class Events(private val print: Boolean = false) : BluetoothCallbacks {
    /**
     * All calls in arrival order. The list is public and mutable so that tests can read it and
     * clear it.
     */
    val lines = mutableListOf<String>()

    private fun add(line: String) {
        lines.add(line)
        if (print) println("  <- $line")
    }

    /**
     * Two upper-case hex digits per byte with no separator, e.g. 0x0A 0x0B gives "0A0B".
     */
    fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02X".format(it) }

    override fun onPing(message: String) = add("onPing($message)")
    override fun onBluetoothStatusUpdate(status: Boolean) = add("onBluetoothStatusUpdate($status)")
    override fun onDiscoverDevice(deviceId: String, deviceName: String, serviceUUIDs: List<String>, rssi: Double) =
        add("onDiscoverDevice($deviceId, $deviceName, $serviceUUIDs, $rssi)")
    override fun onConnectToDevice(deviceId: String) = add("onConnectToDevice($deviceId)")
    override fun onDisconnectFromDevice(deviceId: String) = add("onDisconnectFromDevice($deviceId)")
    override fun onFailConnectToDevice(deviceId: String) = add("onFailConnectToDevice($deviceId)")
    override fun onDiscoverServices(deviceId: String, services: List<String>) = add("onDiscoverServices($deviceId, $services)")
    override fun onDiscoverCharacteristics(deviceId: String, serviceId: String, characteristics: List<String>) =
        add("onDiscoverCharacteristics($deviceId, $serviceId, $characteristics)")
    override fun onUpdateNotificationState(deviceId: String, characteristicId: String, serviceId: String, isEnabled: Boolean) =
        add("onUpdateNotificationState($deviceId, $characteristicId, $serviceId, $isEnabled)")
    override fun onReceiveData(deviceId: String, characteristicId: String, serviceId: String, data: ByteArray) =
        add("onReceiveData($deviceId, $characteristicId, $serviceId, ${hex(data)})")
}
