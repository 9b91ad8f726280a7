/*
 * Asks the user for the RECORD_AUDIO permission with request code 1000; the context passed in must
 * be an Activity.
 */
package com.iflytek.home.sdk

import android.Manifest
import android.app.Activity
import android.content.Context

internal class RecordPermissionAction(private val context: Context) : () -> Unit {
    override fun invoke() {
        (context as Activity).requestPermissions(
            arrayOf(
                Manifest.permission.RECORD_AUDIO
            ), 1000
        )
    }
}
