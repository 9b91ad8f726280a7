/*
 * Kotlin wrapper around the native neeze library, which loads on first use of the object; send
 * passes SSID, password and key to nativeSend as UTF-8 bytes with flag 0.
 */
package com.elberen.neeze

object Neeze {

    external fun nativeSend(ssid:ByteArray, password:ByteArray, key:ByteArray, count:Int, flag:Int) : Int
    external fun setPacketInterval(period: Int) : Int

    init {
        System.loadLibrary("neeze")
    }

    @JvmOverloads
    fun send(ssid:String, password:String, count:Int, key:String = "") : Int {
        return nativeSend(ssid.toByteArray(Charsets.UTF_8), password.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8), count, 0)
    }

}
