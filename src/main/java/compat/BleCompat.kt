package compat

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import androidx.annotation.RequiresApi

/** GATT calls whose signature changed in API 33 (the value is passed instead of stored first). */
object BleCompat {

    /** Writes [value] to [descriptor]; returns the BluetoothStatusCodes result. */
    @JvmStatic
    @SuppressLint("MissingPermission")
    @RequiresApi(33)
    fun writeDescriptor(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Int =
        gatt.writeDescriptor(descriptor, value)
}
