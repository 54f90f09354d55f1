/*
 * Extends the default GATT shadow to record the write type of the latest characteristic write, so
 * tests can tell the two kinds of write apart.
 */
package com.dorlato.bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt

/** ShadowBluetoothGatt that also keeps the write type of the latest characteristic write. */
@Implements(BluetoothGatt::class)
class WriteTypeShadow : ShadowBluetoothGatt() {
    /**
     * Stays -1 until the first characteristic write.
     */
    var latestWriteType = -1

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Int {
        latestWriteType = writeType
        // Passes the call on unchanged, so the latest written bytes are still recorded.
        return super.writeCharacteristic(characteristic, value, writeType)
    }
}
