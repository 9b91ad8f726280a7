/*
 * Shows a bottom sheet that lists the user's devices, followed by an "add new device" row, and
 * reports the user's choice to a listener. The constructor inflates the layout, sizes the sheet
 * against the screen height and attaches the adapter. show() loads the highlighted index from
 * DevicesStorage, rebinds the rows, scrolls to the highlighted row and opens the sheet. The dialog
 * and the inner adapter share the datas list and selectedIndex. Tapping the offline area of a row
 * fetches that device's Product through DeviceApi and then opens the network-setup screen that
 * matches its first model's connectWay.
 */
package com.iflytek.home.app.widget

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.extensions.dp2Px
import com.iflytek.home.app.extensions.getColorFromRes
import com.iflytek.home.app.extensions.getScreenHeight
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.model.UserDeviceV1
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.ScreenUtils
import com.iflytek.home.app.utils.toast

import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback

import java.util.ArrayList

/**
 * datas may be null, in which case the list holds only the add row.
 */
class DeviceListDialog(private var context: Context, private var datas: ArrayList<UserDeviceV1>?) {

    private var deviceList: MaxHeightRecyclerView
    private var toolbar: Toolbar
    /**
     * Position in datas of the highlighted row. show() reloads it from DevicesStorage, and tapping
     * a row overwrites it, but nothing here writes it back to storage.
     */
    internal var selectedIndex: Int = 0

    /**
     * Although declared lateinit, it is always assigned in init, so it is set before any method
     * can run.
     */
    internal lateinit var dialog: BottomSheetDialog

    internal var onDeviceSelectedListener: OnDeviceSelectedListener? = null

    /**
     * Only the first model's connectWay is read. For example, connectWay 3 opens
     * WaitDeviceBluetoothActivity with the Product under the "product" extra.
     */
    private fun configDevice(product: Product) {
        //根据配网方式，选择配网界面
        //处理产品没有models的情况
        if (product.models == null || product.models?.isEmpty() == true) {
            toast(context, "该设备没有配置任何配网方式")
            return
        }
        var intent : Intent? = null
        // The !! is covered by the return above.
        var connectWay = product.models!![0].connectWay
        when (connectWay) {
            //SmartConfig配网
            1 -> {
                intent = Intent(context, WaitDeviceSmartConfigActivity::class.java)
                intent.putExtra("type","WiFi")
            }
            //声波配网
            4 ->{
                intent = Intent(context, WaitSoundConfigActivity::class.java)
            }
           //扫码配网
            2 ->{
                intent = Intent(context, WaitDeviceScanActivity::class.java)
            }
            //蓝牙配网
            3 -> {
                intent = Intent(context, WaitDeviceBluetoothActivity::class.java)
            }
            //BLE配网
            5 ->{
                intent = Intent(context, WaitDeviceBluetoothActivity2::class.java)
            }
            else ->{
                toast(context, "当前应用版本暂不支持此配网方式，请升级到新版客户端")
                return
            }
        }
        intent.putExtra("product", product)
        context.startActivity(intent)
    }

    private fun getDeviceApi(): DeviceApi? {
        return HomeApplication.from(context).createApi(DeviceApi::class.java)
    }

    /**
     * Runs asynchronously. A null or empty id returns with no toast. A successful response with a
     * body dismisses the sheet and navigates, a successful response with no body does nothing, an
     * HTTP error shows a toast, and a transport failure only prints the stack trace.
     */
    fun getDeviceProductInfo(deviceId: String?) {
        if (deviceId == null || deviceId.isEmpty()) return
        toast(context, "获取设备信息中...")

        val deviceApi = getDeviceApi()
        // If createApi returns null, the safe calls skip the request, and only the loading toast
        // is shown.
        deviceApi?.getDevice(deviceId!!)?.enqueue(object : Callback<Product> {
            override fun onFailure(call: Call<Product>, t: Throwable) {
                t?.printStackTrace()
            }

            override fun onResponse(call: Call<Product>, response: Response<Product>) {
                if (response.isSuccessful()) {
                    response.body()?.let {
                        // The sheet is closed before the setup screen is started, so it is not
                        // left open underneath.
                        dialog.dismiss()
                        configDevice(it)
                    }
                } else {
                    toast(context, "网络出错，请稍候再试!")
                }
            }
        })
    }

    /**
     * Rebinds every row, including the highlight that depends on selectedIndex.
     */
    fun notifyDataSetChanged() {
        adapter.notifyDataSetChanged()
    }

    /**
     * Assigned in init, so notifyDataSetChanged can only run after it exists.
     */
    private lateinit var adapter: DeviceListAdapter

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_device_list, null)
        deviceList = view.findViewById(R.id.device_list)
        toolbar = view.findViewById(R.id.toolbar)

        dialog = BottomSheetDialog(context, R.style.BottomSheetDialog)
        dialog.setContentView(view)

        // view.parent is the sheet container that setContentView creates, so this must come after
        // setContentView.
        val behavior = BottomSheetBehavior.from(view.parent as View)
        val screenHeight = context.getScreenHeight()
        // With a 2000 px screen, the peek height is 1640 px and the list is capped at 1440 px,
        // which leaves room for the toolbar and the cancel button.
        behavior.setPeekHeight((screenHeight * 0.82f).toInt())
        deviceList.setMaxHeight((screenHeight * 0.72f).toInt())

        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dialog.dismiss() }

        adapter = DeviceListAdapter()
        // Divider 0.5 dp thick, inset 16 dp from the start edge.
        val decoration = InsetDividerDecoration(ScreenUtils.dpToPx(0.5f),
                context.getColorFromRes(R.color.light_grey), 2)
        decoration.setStartPadding(dp2Px(16))
        deviceList.addItemDecoration(decoration)
        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        deviceList.layoutManager = layoutManager
        deviceList.adapter = adapter
        // The toolbar casts a 24 dp shadow while rows remain below the fold and drops it once the
        // last row, the add row, is fully visible.
        deviceList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                toolbar.elevation = if (layoutManager.findLastCompletelyVisibleItemPosition() == adapter.itemCount - 1) {
                    0f
                } else {
                    dp2Px(24f)
                }
            }
        })
    }

    fun setonDeviceSelectedListener(listener: OnDeviceSelectedListener) {
        this.onDeviceSelectedListener = listener
    }

    /**
     * The order matters: the index is read first, then the rows are rebound so the highlight
     * moves, then the list scrolls so the highlighted row is on screen.
     */
    fun show() {
        selectedIndex = DevicesStorage.get(context).getCurrentSelectedIndex()
        notifyDataSetChanged()
        deviceList.scrollToPosition(selectedIndex)
        dialog.show()
    }

    /**
     * The adapter reads this same list, so later changes to it show after notifyDataSetChanged.
     */
    fun show(datas: ArrayList<UserDeviceV1>?) {
        this.datas = datas
        show()
    }

    inner class DeviceListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The last position is always the add row. The layout ids double as view types, so
         * onCreateViewHolder can switch on them.
         */
        override fun getItemViewType(position: Int): Int {
            return if (position + 1 == itemCount) R.layout.item_add_new_device else R.layout.item_dialog_device
        }

        override fun getItemCount(): Int {
            // One extra row for the add entry, so null datas gives a count of 1.
            return datas?.let { it.size + 1 } ?: 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                R.layout.item_dialog_device -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.item_dialog_device, parent, false)
                    DeviceListHolder(view)
                }
                R.layout.item_add_new_device -> {
                    val view = LayoutInflater.from(context).inflate(R.layout.item_add_new_device, parent, false)
                    AddHolder(view)
                }
                else -> throw Resources.NotFoundException("View type must be item_dialog_device or item_add_new_device")
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is DeviceListHolder) {
                // position is below datas.size here, because the final position is the add row.
                val device = datas?.let { it[position] }
                // A non-empty alias wins over name.
                if (device?.alias.isNullOrEmpty()) {
                    holder.seletedDevice.text = device?.name
                } else {
                    holder.seletedDevice.text = device?.alias
                }
                // A null status does not match "offline", so the row is shown as online.
                holder.tvOffline.visibility = if (device?.status.equals("offline")) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The next three settings follow the offline flag just set. Offline rows get the
                // arrow and grey text, and online rows get the selected status icon.
                holder.nextIcon.visibility = if (holder.tvOffline.isVisible) View.VISIBLE else View.GONE
                holder.statusIcon.setSelected(!holder.tvOffline.isVisible)
                holder.seletedDevice.setTextColor(context.getColorFromRes(if (holder.tvOffline.isVisible) R.color.grey else R.color.semi_black))
                // Both branches set color and alpha, because recycled holders may carry the
                // highlight from another row. A color value of 0 is transparent.
                holder.ivSelected.visibility = if (selectedIndex == position) View.VISIBLE else View.GONE
                if (holder.ivSelected.isVisible) {
                    holder.itemBackground.setBackgroundColor(context.getColorFromRes(R.color.campus_blue))
                    holder.itemBackground.alpha = 0.07f
                } else {
                    holder.itemBackground.alpha = 1f
                    holder.itemBackground.setBackgroundColor(0)
                }

                // The lambda captures this bind's position. The new index lives only in memory
                // until the next show() reloads it from storage.
                holder.itemView.setOnClickListener {
                    selectedIndex = position
                    dialog.dismiss()
                    onDeviceSelectedListener?.onDeviceSelected(device)
                }
                // Starts the product lookup. The sheet stays open until that request succeeds.
                holder.offlineContent.setOnClickListener({ device?.let { getDeviceProductInfo(it.clientId!!) } })

            } else if (holder is AddHolder) {
                // Hides the divider above the add row when there are no devices.
                holder.line.visibility = if (datas.isNullOrEmpty()) View.GONE else View.VISIBLE

                holder.content.setOnClickListener {
                    dialog.dismiss()
                    onDeviceSelectedListener?.onAddNewDevice()
                }
            }

        }

        /**
         * The views are looked up once per inflated row and then reused on every bind.
         */
        inner class DeviceListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val itemBackground: View = itemView.findViewById(R.id.item_background)
            val seletedDevice: TextView = itemView.findViewById(R.id.selected_device)
            val ivSelected: ImageView = itemView.findViewById(R.id.iv_selected)
            val nextIcon: ImageView = itemView.findViewById(R.id.iv_next)
            val tvOffline: TextView = itemView.findViewById(R.id.tv_offline)
            val statusIcon: ImageView = itemView.findViewById(R.id.iv_icon_status)
            val offlineContent: LinearLayout = itemView.findViewById(R.id.offline_content)
        }

        inner class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val content: LinearLayout = itemView.findViewById(R.id.add_new_content)
            val line: View = itemView.findViewById(R.id.line)
        }
    }

    /**
     * Both callbacks fire after the dialog has been dismissed.
     */
    interface OnDeviceSelectedListener {
        fun onDeviceSelected(device: UserDeviceV1?)
        fun onAddNewDevice()
    }

    companion object {
        private const val ONLINE = "online"
        private const val OFFLINE = "offline"
    }
}
