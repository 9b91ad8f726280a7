/*
 * A single lazily created handler. Once init installs it, it logs each uncaught exception and then
 * passes it to the default handler it replaced.
 */
package com.iflytek.home.app.utils

import android.util.Log

/**
 * Uncaught-exception handler: logs the crash, then hands it to the handler that was set before.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init() {
        // Repeated init calls return here, so defaultHandler never points back to this handler.
        if (Thread.getDefaultUncaughtExceptionHandler() === this) return
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e(TAG, "uncaught exception in thread " + t.name, e)
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private const val TAG = "CrashHandler"
        private val instance by lazy { CrashHandler() }

        @JvmStatic
        fun get(): CrashHandler = instance
    }
}
