/*
 * Sorts Bluetooth devices with a null or empty name after named ones; devices in the same group
 * compare equal and keep their order under a stable sort.
 */
package com.iflytek.home.app.device.config.net.bluetooth

import android.bluetooth.BluetoothDevice

// 名称为空的设备排在后面
object DeviceNameComparator : Comparator<BluetoothDevice> {
    override fun compare(o1: BluetoothDevice, o2: BluetoothDevice): Int {
        if (o1.name.isNullOrEmpty()) {
            return if (o2.name.isNullOrEmpty()) 0 else 1
        }
        if (o2.name.isNullOrEmpty()) {
            return -1
        }
        return 0
    }
}
