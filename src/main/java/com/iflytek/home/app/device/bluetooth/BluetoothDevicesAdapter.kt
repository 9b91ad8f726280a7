/*
 * RecyclerView adapter over a nullable list of scanned devices; a null list shows no rows. Each
 * row shows the name, or the address when the name is empty, above the address. Clicks are
 * reported with the row's current adapter position through an optional listener.
 */
package com.iflytek.home.app.device.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.R

/**
 * Bluetooth devices found by a scan, one row each (name, address). Callers replace or change
 * [devices] themselves and then call a notify method.
 */
class BluetoothDevicesAdapter : RecyclerView.Adapter<BluetoothDevicesAdapter.DeviceViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(parent: ViewGroup, itemView: View, position: Int)
    }

    var devices: MutableList<BluetoothDevice>? = null

    private var onItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(listener: OnItemClickListener) {
        onItemClickListener = listener
    }

    override fun getItemCount() = devices?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bluetooth_device, parent, false)
        val holder = DeviceViewHolder(view)
        holder.itemView.setOnClickListener { itemView ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener?.onItemClick(parent, itemView, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        devices?.get(position)?.let { holder.fill(it) }
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.device_name)
        private val address: TextView = itemView.findViewById(R.id.device_address)

        @SuppressLint("MissingPermission")
        fun fill(device: BluetoothDevice) {
            // With no name, the address appears on both lines.
            name.text = if (device.name.isNullOrEmpty()) device.address else device.name
            address.text = device.address
        }
    }
}
