package com.dorlato.bluetooth

import android.content.Context
import android.util.Log
import java.util.UUID

/**
 * Static entry points to the shared Bluetooth manager
 */
object BluetoothManagerInterface {
    
    private const val TAG = "BluetoothManagerInterface"
    /**
     * Set by initialize(). Until then create() throws IllegalStateException.
     */
    private lateinit var appContext: Context

    /**
     * Logs through the manager when one exists, and always to logcat.
     */
    private fun debug(message: String) {
        BluetoothManagerContainer.veloBluetoothManager?.debug(message)
        Log.d(TAG, message)
    }

    /**
     * Set the application context. Must be called before create().
     */
    @JvmStatic
    fun initialize(context: Context) {
        appContext = context
    }

    /**
     * Create a new instance of the Bluetooth manager
     */
    @JvmStatic
    fun create() {
        if (!::appContext.isInitialized) {
            throw IllegalStateException("BluetoothManagerInterface not initialized. Call initialize(context) first.")
        }
        // Replaces whatever instance is held. The previous one is not deinitialized here.
        BluetoothManagerContainer.veloBluetoothManager = VeloBluetoothManager(appContext)
    }
    
    /**
     * Initialize the Bluetooth manager
     */
    @JvmStatic
    fun initializeManager() {
        // Each entry point below does nothing but log when no manager exists. The letter in the
        // message marks the caller, but the labels repeat: G is used three times and H twice.
        BluetoothManagerContainer.veloBluetoothManager?.initialize() ?: debug("Manager is NIL E")
    }
    
    /**
     * Ping the manager
     */
    @JvmStatic
    fun pingMe()
    {
        BluetoothManagerContainer.veloBluetoothManager?.pingMe() ?: debug("Manager is NIL G")
    }
        
    /**
     * Scan for Bluetooth devices
     */
    @JvmStatic
    fun scanForDevices() {
        BluetoothManagerContainer.veloBluetoothManager?.scanForDevices() ?: debug("Manager is NIL A")
    }
    
    /**
     * Scan for Bluetooth devices with specific service UUIDs
     * @param serviceUUIDs List of service UUIDs to filter by (multiple separated by "|")
     */
    @JvmStatic
    fun scanForDevicesByService(serviceUUIDs: String) {
        // "uuidA|uuidB" yields two UUIDs. A malformed entry, or an empty string (one empty entry),
        // makes UUID.fromString throw IllegalArgumentException. The argument is only evaluated
        // when a manager exists, so with no manager nothing is parsed.
        BluetoothManagerContainer.veloBluetoothManager?.scanForDevices(
            serviceUUIDs.split("|").map { UUID.fromString(it) }
        ) ?: debug("Manager is NIL B")
    }
    
    /**
     * Stop scanning for Bluetooth devices
     */
    @JvmStatic
    fun stopScan() {
        BluetoothManagerContainer.veloBluetoothManager?.stopScan() ?: debug("Manager is NIL StopScan")
    }
        
    /**
     * Connect to a Bluetooth device
     * @param deviceId The device identifier
     */
    @JvmStatic
    fun connectToDevice(deviceId: String) {
        BluetoothManagerContainer.veloBluetoothManager?.connectToDevice(deviceId) ?: debug("Manager is NIL C")
    }
    
    /**
     * Disconnect from a Bluetooth device
     * @param deviceId The device identifier
     */
    @JvmStatic
    fun disconnectFromDevice(deviceId: String) {
        BluetoothManagerContainer.veloBluetoothManager?.disconnectFromDevice(deviceId) ?: debug("Manager is NIL G")
    }
    
    /**
     * Subscribe to a characteristic
     * @param deviceId The device identifier
     * @param serviceUUID The service UUID
     * @param characteristicUUID The characteristic UUID
     * @param shouldSubscribe Whether to enable or disable notifications
     */
    @JvmStatic
    fun subscribeToCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String, shouldSubscribe: Boolean) {
        BluetoothManagerContainer.veloBluetoothManager?.subscribeToCharacteristic(deviceId, serviceUUID, characteristicUUID, shouldSubscribe) ?: debug("Manager is NIL Subscribe")
    }
    
    /**
     * Notify a characteristic
     * @param deviceId The device identifier
     * @param serviceUUID The service UUID
     * @param characteristicUUID The characteristic UUID
     * @param data The data to send
     */
    @JvmStatic
    fun notifyCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String, data: ByteArray) {
        BluetoothManagerContainer.veloBluetoothManager?.notifyCharacteristic(deviceId, serviceUUID, characteristicUUID, data) ?: debug("Manager is NIL D")
    }
    
    /**
     * Read a characteristic
     * @param deviceId The device identifier
     * @param serviceUUID The service UUID
     * @param characteristicUUID The characteristic UUID
     */
    @JvmStatic
    fun readCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String) {
        BluetoothManagerContainer.veloBluetoothManager?.readCharacteristic(deviceId, serviceUUID, characteristicUUID) ?: debug("Manager is NIL H")
    }
    
    /**
     * Write data to a characteristic
     * @param deviceId The device identifier
     * @param serviceUUID The service UUID
     * @param characteristicUUID The characteristic UUID
     * @param data The data to write
     */
    @JvmStatic
    fun writeCharacteristic(deviceId: String, serviceUUID: String, characteristicUUID: String, data: ByteArray) {
        BluetoothManagerContainer.veloBluetoothManager?.writeCharacteristic(deviceId, serviceUUID, characteristicUUID, data) ?: debug("Manager is NIL I")
    }
    
    /**
     * Clean up resources
     */
    @JvmStatic
    fun deinitialize() {
        // The manager is deinitialized while it is still held, then cleared. After this, create()
        // is needed again.
        BluetoothManagerContainer.veloBluetoothManager?.let {
            it.deinitialize()
            BluetoothManagerContainer.veloBluetoothManager = null
        } ?: debug("Manager is NIL G")
    }
    
    /**
     * Permission result; only reports a missing manager
     */
    @JvmStatic
    fun permissionResult(permissionName: String, granted: Boolean) {
        BluetoothManagerContainer.veloBluetoothManager ?: debug("Manager is NIL H")
    }
    
    /**
     * Set delegate callbacks
     */
    @JvmStatic
    fun setDelegates(callbacks: BluetoothCallbacks) {
        // Only the current instance gets these callbacks. A manager made by a later create() needs
        // setDelegates again.
        BluetoothManagerContainer.veloBluetoothManager?.setDelegates(callbacks) ?: debug("Manager is NIL F")
    }
}
