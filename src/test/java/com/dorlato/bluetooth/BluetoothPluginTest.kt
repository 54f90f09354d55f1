/*
 * Checks that BluetoothManagerInterface turns host calls into scans, connections, reads, writes
 * and subscriptions, and turns radio events into BluetoothCallbacks lines, with Robolectric
 * shadows standing in for the radio. Each test runs the host's set-up, acts through Peripherals,
 * then compares the lines that Events recorded, or the state of the scanner and the GATT shadow.
 * The manager lives in the static BluetoothManagerContainer, so it is cleared after every test.
 * Writes are checked through WriteTypeShadow, which the class config installs in place of the
 * default GATT shadow.
 */
package com.dorlato.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.content.Context
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WriteTypeShadow::class])
class BluetoothPluginTest {
    /**
     * JUnit builds a new instance for every test, so each test gets its own activity, radio and
     * event list.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val radio = Peripherals(activity)
    private val events = Events()
    private val address = "AA:00:00:00:00:01"

    /**
     * Without this reset the next test would find the last test's manager, and the no-manager test
     * and connected() would both see the wrong state.
     */
    @After
    fun clearManager() {
        BluetoothManagerContainer.veloBluetoothManager = null
    }

    /** The host's set-up, in the host's order. */
    private fun setUp(context: Context = activity, granted: Boolean = true) {
        // Permissions are granted before initialize, so the manager finds them in place and never
        // asks the activity.
        if (granted) Peripherals.grantPermissions(activity)
        BluetoothManagerInterface.initialize(context)
        BluetoothManagerInterface.create()
        BluetoothManagerInterface.setDelegates(events)
        BluetoothManagerInterface.initializeManager()
    }

    private fun connected(properties: Int = NOTIFY_READ_WRITE): BluetoothGattCharacteristic {
        // setUp only runs when no manager exists yet, because a second set-up would add another
        // onBluetoothStatusUpdate line to the expected lists.
        if (BluetoothManagerContainer.veloBluetoothManager == null) setUp()
        // connectToDevice must come first: radio.gatt finds the GATT that this call opened, and
        // the service is added to it before connect so that discovery reports it.
        BluetoothManagerInterface.connectToDevice(address)
        return radio.offerService(address, properties).also { radio.connect(address) }
    }

    /** Every event but the log lines. */
    private fun reported() = events.lines.filterNot { it.startsWith("onPing") }

    private fun peripheral() = Shadow.extract<WriteTypeShadow>(radio.gatt(address))

    // One test a job

    @Test
    fun setUpReportsWhetherBluetoothIsEnabled() {
        // The first set-up reports true. The adapter is then turned off, and the second set-up
        // reports false, so every set-up reports the adapter's current state.
        setUp()
        shadowOf(radio.adapter).setEnabled(false)
        setUp()
        assertEquals(listOf("onBluetoothStatusUpdate(true)", "onBluetoothStatusUpdate(false)"), reported())
    }

    @Test
    fun pingAnswersPong() {
        setUp()
        BluetoothManagerInterface.pingMe()
        assertEquals("onPing(VPRBluetooth: Pong)", events.lines.last())
    }

    @Test
    fun scanForDevicesReportsEveryDevice() {
        val named = radio.advertise(address, "Heart Monitor", HEART_RATE)
        val unnamed = radio.advertise("AA:00:00:00:00:02", null, BATTERY)
        setUp()
        BluetoothManagerInterface.scanForDevices()
        // single() also proves that exactly one scan runs. An unfiltered scan has no filters and
        // uses low-latency mode.
        val scan = radio.scanner.activeScans.single()
        assertEquals(emptyList<Any>(), scan.scanFilters())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        // drop(1) removes the status line from set-up. A device with no name is expected to be
        // reported as "Unknown".
        radio.deliver(listOf(named, unnamed))
        assertEquals(listOf(
            "onDiscoverDevice($address, Heart Monitor, [$HEART_RATE], -60.0)",
            "onDiscoverDevice(AA:00:00:00:00:02, Unknown, [$BATTERY], -60.0)"), reported().drop(1))
    }

    @Test
    fun scanByServiceReportsOnlyDevicesWithThoseServices() {
        radio.advertise(address, "Heart Monitor", HEART_RATE)
        radio.advertise("AA:00:00:00:00:02", null, BATTERY)
        radio.advertise("AA:00:00:00:00:03", "Thermometer", THERMOMETER)
        setUp()
        // Ids are joined by "|" and each gives one filter. The shadow scanner applies those
        // filters to the stored results, so the thermometer is left out.
        BluetoothManagerInterface.scanForDevicesByService("$HEART_RATE|$BATTERY")
        assertEquals(2, radio.scanner.activeScans.single().scanFilters().size)
        // Keeps only the address, the text between "(" and the first ",", so the two devices can
        // match in any order.
        assertEquals(setOf(address, "AA:00:00:00:00:02"),
            reported().drop(1).map { it.substringAfter("(").substringBefore(",") }.toSet())
    }

    @Test
    fun stopScanStopsTheScan() {
        setUp()
        BluetoothManagerInterface.scanForDevices()
        BluetoothManagerInterface.stopScan()
        assertTrue(radio.scanner.activeScans.isEmpty())
    }

    @Test
    fun connectStopsTheScanAndReportsServicesAndCharacteristics() {
        setUp()
        BluetoothManagerInterface.scanForDevices()
        connected()
        // Connecting must stop the scan that was running before it.
        assertTrue(radio.scanner.activeScans.isEmpty())
        assertEquals(listOf(
            "onConnectToDevice($address)",
            "onDiscoverServices($address, [$HEART_RATE])",
            "onDiscoverCharacteristics($address, $HEART_RATE, [$MEASUREMENT])"), reported().drop(1))
    }

    @Test
    fun disconnectReportsTheDisconnection() {
        connected()
        BluetoothManagerInterface.disconnectFromDevice(address)
        // An address with no GATT only logs, so the last reported event is still the first
        // disconnection.
        BluetoothManagerInterface.disconnectFromDevice("AA:00:00:00:00:09")
        assertEquals("onDisconnectFromDevice($address)", reported().last())
        assertTrue(peripheral().isClosed)
        assertEquals("onPing(VPRBluetooth: No GATT found for device AA:00:00:00:00:09)", events.lines.last())
    }

    @Test
    fun subscribeWritesTheDescriptorAndDeliversNotifications() {
        val characteristic = connected()
        BluetoothManagerInterface.subscribeToCharacteristic(address, HEART_RATE, MEASUREMENT, true)
        // Subscribing writes the enable value to the characteristic's descriptor, and the shadow
        // records those bytes as the latest write.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, peripheral().latestWrittenBytes)
        // The bytes 0x01 and 0x48 appear as the hex "0148" in the onReceiveData line.
        radio.notify(address, characteristic, byteArrayOf(0x01, 0x48))
        BluetoothManagerInterface.subscribeToCharacteristic(address, HEART_RATE, MEASUREMENT, false)
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, peripheral().latestWrittenBytes)
        assertEquals(listOf(
            "onUpdateNotificationState($address, $MEASUREMENT, $HEART_RATE, true)",
            "onReceiveData($address, $MEASUREMENT, $HEART_RATE, 0148)",
            "onUpdateNotificationState($address, $MEASUREMENT, $HEART_RATE, false)"), reported().takeLast(3))
    }

    @Test
    fun readWithShortIdsDeliversTheValue() {
        // The cached value is what the shadow returns on a read. The short ids "180D" and "2A37"
        // must resolve to the full ids, which appear in the report.
        @Suppress("DEPRECATION")
        connected().value = byteArrayOf(0x01, 0x4A)
        BluetoothManagerInterface.readCharacteristic(address, "180D", "2A37")
        assertEquals("onReceiveData($address, $MEASUREMENT, $HEART_RATE, 014A)", reported().last())
    }

    /**
     * Both write tests send 0x0A 0x0B over a fresh connection. They differ only in the call used
     * and in the write type they expect the GATT to get.
     */
    private fun assertSent(writeType: Int, send: (ByteArray) -> Unit) {
        connected()
        send(byteArrayOf(0x0A, 0x0B))
        assertArrayEquals(byteArrayOf(0x0A, 0x0B), peripheral().latestWrittenBytes)
        assertEquals(writeType, peripheral().latestWriteType)
    }

    @Test
    fun writeSendsTheBytesWithoutResponse() = assertSent(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
        BluetoothManagerInterface.writeCharacteristic(address, HEART_RATE, MEASUREMENT, it)
    }

    @Test
    fun notifySendsTheBytesWithResponse() = assertSent(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
        BluetoothManagerInterface.notifyCharacteristic(address, HEART_RATE, MEASUREMENT, it)
    }

    @Test
    fun deinitializeStopsTheScanClosesTheGattsAndClearsTheManager() {
        // The scan starts after connecting, so deinitialize has both a scan and a GATT to tear
        // down.
        connected()
        BluetoothManagerInterface.scanForDevices()
        BluetoothManagerInterface.deinitialize()
        assertTrue(radio.scanner.activeScans.isEmpty())
        assertTrue(peripheral().isClosed)
        assertNull(BluetoothManagerContainer.veloBluetoothManager)
    }

    // Permissions

    @Test
    fun missingPermissionsAreRequestedFromAnActivityAndNoScanStarts() {
        // With no grants, scanning asks the activity for both permissions in this order and starts
        // no scan.
        setUp(granted = false)
        BluetoothManagerInterface.scanForDevices()
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        assertTrue(radio.scanner.activeScans.isEmpty())
    }

    @Test
    fun missingPermissionsWithAContextThatIsNoActivityOnlyLog() {
        // The application context is not an Activity, so no request can be made and nothing is
        // asked for.
        setUp(activity.applicationContext, granted = false)
        BluetoothManagerInterface.scanForDevices()
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(radio.scanner.activeScans.isEmpty())
    }

    @Test
    fun stopScanWithoutScanPermissionLeavesTheScanRunning() {
        setUp()
        BluetoothManagerInterface.scanForDevices()
        // The scan permission is withdrawn after the scan started, so stopScan is expected to do
        // nothing and leave the scan running.
        shadowOf(activity).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        BluetoothManagerInterface.stopScan()
        assertEquals(1, radio.scanner.activeScans.size)
    }

    // Ids

    @Test(expected = IllegalArgumentException::class)
    fun scanByServiceRejectsAMalformedUuid() {
        setUp()
        // A malformed id in the "|" list must throw instead of being skipped.
        BluetoothManagerInterface.scanForDevicesByService("$HEART_RATE|not-a-uuid")
    }

    @Test
    fun unknownIdsAreLoggedAndNothingIsSent() {
        connected()
        // "18 D" cannot resolve to a service, so the write is expected to log the characteristic
        // as not found.
        BluetoothManagerInterface.writeCharacteristic(address, "18 D", MEASUREMENT, byteArrayOf(1))
        assertEquals("onPing(VPRBluetooth: Characteristic $MEASUREMENT not found)", events.lines.last())
        // The service exists but "2A38" is not on it. Neither call writes, so latestWrittenBytes
        // stays null.
        BluetoothManagerInterface.notifyCharacteristic(address, HEART_RATE, "2A38", byteArrayOf(1))
        assertEquals("onPing(VPRBluetooth: Characteristic 2A38 on service $HEART_RATE not found for notify)", events.lines.last())
        assertNull(peripheral().latestWrittenBytes)
    }

    @Test
    fun subscribeWithoutTheNotifyPropertyWritesNoDescriptor() {
        // A characteristic that can only be read must not get a descriptor write, and the reason
        // is logged.
        connected(BluetoothGattCharacteristic.PROPERTY_READ)
        BluetoothManagerInterface.subscribeToCharacteristic(address, HEART_RATE, MEASUREMENT, true)
        assertNull(peripheral().latestWrittenBytes)
        assertEquals("onPing(VPRBluetooth: Characteristic $MEASUREMENT does not contain .notify property for subscribing)",
            events.lines.last())
    }

    // Connection states

    @Test
    fun aDisconnectedStateForgetsTheDevice() {
        connected()
        // A disconnected state, even with success status, reports the disconnection and drops the
        // GATT, so the next read finds none.
        radio.connectionChange(address, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED)
        BluetoothManagerInterface.readCharacteristic(address, HEART_RATE, MEASUREMENT)
        assertEquals("onDisconnectFromDevice($address)", reported().last())
        assertEquals("onPing(VPRBluetooth: No GATT for device $address)", events.lines.last())
    }

    @Test
    fun anErrorStatusInAnotherStateFailsTheConnection() {
        setUp()
        BluetoothManagerInterface.connectToDevice(address)
        // A failure status in a state other than disconnected reports a failed connection.
        radio.connectionChange(address, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_CONNECTING)
        assertEquals(listOf("onBluetoothStatusUpdate(true)", "onFailConnectToDevice($address)"), reported())
    }

    // No manager

    @Test
    fun withoutAManagerCallsOnlyLog() {
        // Delegates are set while no manager exists. The malformed id does not throw here, because
        // the call stops before it parses anything.
        BluetoothManagerInterface.setDelegates(events)
        BluetoothManagerInterface.scanForDevicesByService("not-a-uuid")
        setUp()
        BluetoothManagerInterface.deinitialize()
        // Events are cleared after deinitialize, so only the calls made without a manager are
        // checked. Those calls must reach no delegate and only write to the Android log.
        events.lines.clear()
        BluetoothManagerInterface.pingMe()
        BluetoothManagerInterface.readCharacteristic(address, HEART_RATE, MEASUREMENT)
        assertEquals(emptyList<String>(), events.lines)
        // The test expects these four messages, in this order, under this tag.
        assertEquals(listOf("Manager is NIL F", "Manager is NIL B", "Manager is NIL G", "Manager is NIL H"),
            ShadowLog.getLogsForTag("BluetoothManagerInterface").map { it.msg })
    }
}
