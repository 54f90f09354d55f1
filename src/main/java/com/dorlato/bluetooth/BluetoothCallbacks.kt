/*
 * Declares the events the Bluetooth layer reports to a listener: pings, adapter status, scan
 * results with signal strength, connection changes, discovered services and characteristics,
 * notification state and received data.
 */
package com.dorlato.bluetooth

interface BluetoothCallbacks {
    fun onPing(message: String)
    fun onBluetoothStatusUpdate(status: Boolean)
    fun onDiscoverDevice(deviceId: String, deviceName: String, serviceUUIDs: List<String>, rssi: Double)
    fun onConnectToDevice(deviceId: String)
    fun onDisconnectFromDevice(deviceId: String)
    fun onFailConnectToDevice(deviceId: String)
    fun onDiscoverServices(deviceId: String, services: List<String>)
    fun onDiscoverCharacteristics(deviceId: String, serviceId: String, characteristics: List<String>)
    fun onUpdateNotificationState(deviceId: String, characteristicId: String, serviceId: String, isEnabled: Boolean)
    /**
     * The data arrives as raw bytes, and each event is keyed by the device id string.
     */
    fun onReceiveData(deviceId: String, characteristicId: String, serviceId: String, data: ByteArray)
}
