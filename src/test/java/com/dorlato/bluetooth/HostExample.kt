/*
 * A host walk-through: one run drives the plugin from set-up to teardown and prints every host
 * call and every event it gets back. It first scans without permissions to show the request, then
 * grants them and reports the results back through permissionResult. It scans with and without
 * filters, then connects, subscribes, reads, writes and disconnects. At the end it shows the log
 * line that a call makes when no manager is left.
 */
package com.dorlato.bluetooth

import android.Manifest
import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Example: stands in for the app or engine that loads the plugin. It makes the host's calls on
 * BluetoothManagerInterface in the host's order and prints each call (->) and each event that
 * reaches its BluetoothCallbacks (<-). Robolectric is the Android host; its Bluetooth shadows
 * play the radio and three peripherals. Run alone: mvn -B -q test -Dtest=HostExample
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private fun host(call: String) = println("-> $call")

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val radio = Peripherals(activity)
        val heart = radio.advertise("AA:00:00:00:00:01", "Heart Monitor", HEART_RATE)
        val battery = radio.advertise("AA:00:00:00:00:02", null, BATTERY)
        val thermometer = radio.advertise("AA:00:00:00:00:03", "Thermometer", THERMOMETER)
        // With print set, Events echoes each event as it arrives, so the output mixes calls and
        // events in the order they happened.
        val events = Events(print = true)

        host("initialize(activity)"); BluetoothManagerInterface.initialize(activity)
        host("create()"); BluetoothManagerInterface.create()
        host("setDelegates(printer)"); BluetoothManagerInterface.setDelegates(events)
        host("initializeManager()"); BluetoothManagerInterface.initializeManager()
        host("pingMe()"); BluetoothManagerInterface.pingMe()

        // Nothing is granted yet, so this call asks the activity for the permissions instead of
        // scanning, and the next line prints what was asked for.
        host("scanForDevices() before the permissions are granted"); BluetoothManagerInterface.scanForDevices()
        println("   the activity was asked for ${shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()}")
        // The grant goes to the shadow first, and then each result is passed on to the plugin, as
        // a host would forward it.
        Peripherals.grantPermissions(activity)
        for (permission in listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)) {
            host("permissionResult($permission, true)"); BluetoothManagerInterface.permissionResult(permission, true)
        }
        host("scanForDevices()"); BluetoothManagerInterface.scanForDevices()
        // All three stored results go to the unfiltered scan, so all three devices are reported.
        radio.deliver(listOf(heart, battery, thermometer))
        host("scanForDevicesByService($HEART_RATE|$BATTERY)")
        BluetoothManagerInterface.scanForDevicesByService("$HEART_RATE|$BATTERY")
        host("stopScan()"); BluetoothManagerInterface.stopScan()

        val address = "AA:00:00:00:00:01"
        host("connectToDevice($address)"); BluetoothManagerInterface.connectToDevice(address)
        // The service must be offered after connectToDevice, which opened the GATT, and before
        // connect, so that discovery finds it.
        val characteristic = radio.offerService(address)
        radio.connect(address)
        host("subscribeToCharacteristic($address, $HEART_RATE, $MEASUREMENT, true)")
        BluetoothManagerInterface.subscribeToCharacteristic(address, HEART_RATE, MEASUREMENT, true)
        println("   the peripheral notifies 0x0148")
        radio.notify(address, characteristic, byteArrayOf(0x01, 0x48))
        @Suppress("DEPRECATION")
        characteristic.value = byteArrayOf(0x01, 0x4A)
        host("readCharacteristic($address, 180D, 2A37)"); BluetoothManagerInterface.readCharacteristic(address, "180D", "2A37")
        // There is no shadow config here, so this is the default GATT shadow, which still records
        // the latest written bytes.
        val peripheral = shadowOf(radio.gatt(address))
        host("writeCharacteristic($address, 180D, 2A37, 0A0B)")
        BluetoothManagerInterface.writeCharacteristic(address, "180D", "2A37", byteArrayOf(0x0A, 0x0B))
        println("   the peripheral got ${events.hex(peripheral.latestWrittenBytes)}")
        host("notifyCharacteristic($address, 180D, 2A37, 0C0D)")
        BluetoothManagerInterface.notifyCharacteristic(address, "180D", "2A37", byteArrayOf(0x0C, 0x0D))
        println("   the peripheral got ${events.hex(peripheral.latestWrittenBytes)}")
        host("subscribeToCharacteristic($address, $HEART_RATE, $MEASUREMENT, false)")
        BluetoothManagerInterface.subscribeToCharacteristic(address, HEART_RATE, MEASUREMENT, false)
        host("disconnectFromDevice($address)"); BluetoothManagerInterface.disconnectFromDevice(address)
        host("deinitialize()"); BluetoothManagerInterface.deinitialize()

        host("pingMe() with no manager"); BluetoothManagerInterface.pingMe()
        // After deinitialize pingMe reaches no delegate, so its message is looked up in the
        // Android log.
        ShadowLog.getLogs().lastOrNull { it.msg.startsWith("Manager is NIL") }?.let { println("   logged: ${it.msg}") }
    }
}
