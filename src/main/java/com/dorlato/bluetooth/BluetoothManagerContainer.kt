package com.dorlato.bluetooth

/**
 * Container for the VeloBluetoothManager instance
 */
object BluetoothManagerContainer {
    /**
     * Null until create() runs, and null again after deinitialize(). Every entry point checks it.
     */
    var veloBluetoothManager: VeloBluetoothManager? = null
}
