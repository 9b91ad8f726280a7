/*
 * Shows Wi-Fi scan results in a RecyclerView, one row per ScanResult with its SSID, a four-step
 * signal icon and a lock icon for secured networks. Callers fill the public scanResults list and
 * then notify the adapter themselves, since nothing here does. onCreateViewHolder builds a
 * WifiViewHolder and wires its click to onItemClickListener, and onBindViewHolder passes the
 * result at that position to the holder's fill.
 */
package com.iflytek.home.app.device.config.net

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.R

class WifiListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * A capabilities string that equals either of these after trimming leaves the lock icon
     * hidden.
     */
    companion object {
        private const val WIFI_AUTH_OPEN = ""
        private const val WIFI_AUTH_ROAM = "[ESS]"
    }
    interface OnItemClickListener {
        fun onItemClick(parent: ViewGroup, view: View, position: Int)
    }

    /**
     * This is read at click time, so it can be set or replaced after rows already exist; when it
     * is null, clicks do nothing.
     */
    var onItemClickListener: OnItemClickListener? = null

    val scanResults = arrayListOf<ScanResult>()

    override fun getItemCount() = scanResults.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WifiListAdapter.WifiViewHolder) {
            holder.fill(scanResults[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_wifi, parent, false)
        val holder = WifiViewHolder(view)
        // The listener is set once per holder, and the position is read from the holder at click
        // time, so a recycled row reports the item it currently shows.
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                onItemClickListener?.onItemClick(parent, view!!, holder.adapterPosition)
            }
        })
        return holder
    }

    class WifiViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val wifiName: TextView = itemView.findViewById(R.id.wifi_name)
        private val wifiSignal: ImageView = itemView.findViewById(R.id.wifi_signal)
        private val wifiEncrypted: ImageView = itemView.findViewById(R.id.wifi_encrypted)
        fun fill(scanResult : ScanResult){
            wifiName.text = scanResult.SSID
            // calculateSignalLevel buckets the RSSI into 0..3, which the when maps to one to four
            // bars; for example, bucket 0 gives the one-bar icon.
            val level = WifiManager.calculateSignalLevel(scanResult.level, 4)
            when (level) {
                0 -> wifiSignal.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp)
                1 -> wifiSignal.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp)
                2 -> wifiSignal.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp)
                3 -> wifiSignal.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
            }
            val capabilities = scanResult.capabilities
            // For example, "[WPA2-PSK-CCMP][ESS]" counts as encrypted, while "[ESS]" does not.
            val encrypted = (capabilities.trim() != WIFI_AUTH_OPEN) and (capabilities.trim() != WIFI_AUTH_ROAM)
            wifiEncrypted.visibility = if (encrypted) View.VISIBLE else View.GONE
        }
    }
}
