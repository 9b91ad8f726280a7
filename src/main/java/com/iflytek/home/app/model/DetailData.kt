package com.iflytek.home.app.model

/**
 * Posted on EventBus when a push says a device's details changed or it finished binding;
 * redirectUrl is the page to open after binding, if any.
 */
data class DetailData(val clientId: String, val deviceId: String, val redirectUrl: String? = null)
