package com.iflytek.home.app.model

/**
 * A tab of the add-device screen: its title and the tag its products are listed by.
 */
data class DeviceTag(val name: String, val tag: String?)
