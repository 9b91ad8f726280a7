package com.iflytek.home.app.model

/**
 * A result paired with the id it belongs to: extra is the id, message the response body.
 */
data class Data<T>(val extra: String?, val message: T?)
