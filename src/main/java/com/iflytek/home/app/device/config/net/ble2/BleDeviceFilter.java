/*
 * Declares a filter for BLE device searches that supplies an array of client ids.
 */
package com.iflytek.home.app.device.config.net.ble2;

/**
 * 搜索蓝牙设备的过滤器
 */
public interface BleDeviceFilter {

    String[] getClientId();
}
