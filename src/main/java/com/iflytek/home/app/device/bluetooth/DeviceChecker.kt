package com.iflytek.home.app.device.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice

/**
 * Classifies Bluetooth devices by their class of device.
 */
object DeviceChecker {
    /** True for devices of the audio/video major class (speakers, headsets, ...). */
    fun isAudioVideo(device: BluetoothDevice): Boolean {
        return device.bluetoothClass?.majorDeviceClass == BluetoothClass.Device.Major.AUDIO_VIDEO
    }
}
