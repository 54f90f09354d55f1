/*
 * Gates the start and stop of Bluetooth scans on Android runtime permissions before handing off to
 * the manager. Starting a scan needs both BLUETOOTH_SCAN and BLUETOOTH_CONNECT; if either is
 * missing, it asks for them (only when the context is an Activity) and does not scan. It calls
 * doStartScan only when nothing is missing. Stopping a scan needs only BLUETOOTH_SCAN.
 */
package com.dorlato.bluetooth

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

class ActivityInteractions(private val manager: VeloBluetoothManager, private val context: Context) {

    companion object {
        private const val REQUEST_CODE_BLUETOOTH_PERMISSIONS = 1000
    }

    fun requestStartScan() {
        val needed = mutableListOf<String>()
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.BLUETOOTH_SCAN)
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.BLUETOOTH_CONNECT)
        if (needed.isNotEmpty()) {
            manager.debug("Missing permissions: $needed \u2013 cannot start scan.")
            // A Context that is not an Activity can check permissions but cannot request them, so
            // this path only logs and returns.
            val activity = context as? Activity ?: run {
                manager.debug("Context is not an Activity \u2013 cannot request runtime permissions.")
                return
            }
            // The request is asynchronous and this method returns without scanning, so
            // requestStartScan must be called again after the user grants.
            ActivityCompat.requestPermissions(activity, needed.toTypedArray(), REQUEST_CODE_BLUETOOTH_PERMISSIONS)
            return
        }
        manager.doStartScan()
    }

    fun requestStopScan() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
            == PackageManager.PERMISSION_GRANTED) manager.doStopScan()
        else manager.debug("StopScan: BLUETOOTH_SCAN not granted, cannot stop scan.")
    }
}
