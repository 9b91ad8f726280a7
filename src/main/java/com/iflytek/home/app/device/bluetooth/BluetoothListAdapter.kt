/*
 * Shows each device of a caller-owned list as name and address rows. The tapped device itself, not
 * its index, is passed to the click lambda.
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
 * The speakers found by classic discovery; a tap hands the device to [onClick]. The list is the
 * caller's own, so the caller notifies after changing it.
 */
class BluetoothListAdapter(
    private val devices: ArrayList<BluetoothDevice>,
    private val onClick: (BluetoothDevice) -> Unit
) : RecyclerView.Adapter<BluetoothListAdapter.DeviceViewHolder>() {

    override fun getItemCount() = devices.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bluetooth_device, parent, false)
        val holder = DeviceViewHolder(view)
        holder.itemView.setOnClickListener {
            // The device is looked up at tap time, so after a change the caller has notified, the
            // tap yields the device now at that row. NO_POSITION taps are ignored.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onClick(devices[position])
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.fill(devices[position])
    }

    class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.device_name)
        private val address: TextView = itemView.findViewById(R.id.device_address)

        @SuppressLint("MissingPermission")
        fun fill(device: BluetoothDevice) {
            // An empty or null name falls back to the address.
            name.text = if (device.name.isNullOrEmpty()) device.address else device.name
            address.text = device.address
        }
    }
}
