/*
 * Pairs a sync success flag with an optional, possibly null message.
 */
package com.iflytek.home.app.model

data class SyncResult (val status: Boolean, val message: String?)
