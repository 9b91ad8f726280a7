package com.iflytek.home.app.model

/**
 * The user's device list as the cloud returns it: {"devices": [...]}.
 */
data class DeviceListV1(val devices: ArrayList<UserDeviceV1>)
