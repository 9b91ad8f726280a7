/*
 * Shows a pull-to-refresh list of nearby Wi-Fi networks and returns the one the user taps to the
 * calling activity. Scanning needs three conditions, checked by hasReady: Wi-Fi on, fine location
 * permission granted, and a location provider enabled. While any is missing, a non-cancelable
 * dialog lists the three through the shared PermissionAdapter, and each row's button leads to a
 * permission request or a system settings screen. A broadcast receiver, live from onCreate to
 * onDestroy, and the onResume/onActivityResult/onRequestPermissionsResult callbacks re-check the
 * conditions and then dismiss, refresh or show the dialog. The isShown flag limits most receiver
 * work to the resumed state, and the dialog's dismiss listener finishes the activity if the
 * conditions are still unmet.
 */
package com.iflytek.home.app.device.config.net

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class WifiListActivity : AppCompatActivity() {

    companion object {
        /**
         * Key of the result extra that carries the chosen ScanResult, put by the item click
         * listener in onCreate.
         */
        const val EXTRA_SCAN_RESULT = "extra_scan_result"

        /**
         * Result codes passed to setResult; callers compare against these two values rather than
         * against the standard Activity result constants.
         */
        const val WIFI_SELECTED = 0

        const val NO_SELECTED = 1

        /**
         * Request code for the runtime location permission request; matched in
         * onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST_FINE_LOCATION = 1

        /**
         * Shared by the app-details settings screen and the location-source settings screen, so
         * onActivityResult handles a return from either the same way.
         */
        private const val REQUEST_CODE_LOCATION_SETTINGS = 2

        private const val TAG = "WifiListActivity"
    }

    /**
     * Scan list adapter; startScan empties its scanResults and updateResults refills it.
     */
    private val adapter = WifiListAdapter()

    /**
     * One instance reused by every dialog: showDialog attaches it to each new dialog's
     * RecyclerView, so updatePermission always redraws the dialog currently showing.
     */
    private val permissionAdapter = PermissionAdapter()

    /**
     * Non-null only while a dialog is up; the dismiss listener resets it, so code here treats null
     * as "no dialog showing".
     */
    private var dialog: AlertDialog? = null

    /**
     * True between onResume and onPause; while false, the receiver ignores Wi-Fi-enabled and
     * provider-change events, and onResume re-checks everything on return.
     */
    private var isShown = false

    // 记录第一次的访问权限结果,在activity初始化时这个值会是false,如果下一次回调时这个值也是false则认为权限被彻底禁止了,需要提示用户到设置页面打开
    var shouldShowRationale = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            when (intent?.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    updateResults()
                    // Stops the spinner that startScan turned on.
                    val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
                    refreshLayout.isRefreshing = false
                }
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A broadcast without the extra defaults to DISABLED and so is handled as
                    // Wi-Fi turned off.
                    val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED)
                    // Intermediate states such as ENABLING or DISABLING match neither branch and
                    // are ignored.
                    if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                        // wifi不可用,需要打开wifi
                        permissionAdapter.updatePermission(generatePermissionArray())
                        // Unlike the other branches, this one is not gated by isShown, so the
                        // dialog can appear while paused; the null check keeps a second dialog
                        // from stacking.
                        if (dialog != null) {
                            return
                        }
                        showDialog()
                    } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                        if (!isShown) {
                            // 不展示,直接返回
                            return
                        }
                        // wifi可用了,查看是否满足扫描条件
                        val dialog = dialog
                        if (dialog != null) {
                            // dialog正显示
                            if (hasReady()) {
                                // 满足条件了
                                dialog.dismiss()
                                startScan()
                            } else {
                                // 刷新界面
                                permissionAdapter.updatePermission(generatePermissionArray())
                            }
                        } else {
                            if (hasReady()) {
                                // 满足条件了啥也不用干
                                return
                            } else {
                                // 刷新界面,并显示出来
                                permissionAdapter.updatePermission(generatePermissionArray())
                                showDialog()
                            }
                        }
                    }
                }
                // Handled the same way as Wi-Fi becoming enabled: dismiss and scan when ready,
                // otherwise refresh or show the dialog.
                LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    if (!isShown) {
                        // 不展示,直接返回
                        return
                    }
                    val dialog = dialog
                    if (dialog != null) {
                        // dialog正显示
                        if (hasReady()) {
                            // 满足条件了
                            dialog.dismiss()
                            startScan()
                        } else {
                            // 刷新界面
                            permissionAdapter.updatePermission(generatePermissionArray())
                        }
                    } else {
                        if (hasReady()) {
                            // 满足条件了啥也不用干
                            return
                        } else {
                            // 刷新界面,并显示出来
                            permissionAdapter.updatePermission(generatePermissionArray())
                            showDialog()
                        }
                    }
                }
            }
        }
    }

    /**
     * One dialog row; isEnabled is a snapshot taken when generatePermissionArray ran, so rows go
     * stale until the list is rebuilt.
     */
    private data class PermissionModel(
        @DrawableRes val iconResId: Int,
        val message: String,
        val isEnabled: Boolean,
        val onClickListener: View.OnClickListener
    )

    /**
     * Builds the rows in a fixed order (Wi-Fi, location permission, location service) and reads
     * each state fresh on every call. Each button hands its real action as a trailing lambda to
     * permissionRequestDialog, together with an explanatory message.
     */
    private fun generatePermissionArray(): ArrayList<PermissionModel> {
        val list = ArrayList<PermissionModel>()
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val buWifiPrivateText = getString(R.string.wifi)
        list.add(PermissionModel(
            iconResId = R.drawable.ic_wifi_black_24dp,
            message = buWifiPrivateText,
            isEnabled = wifiManager.isWifiEnabled,
            onClickListener = View.OnClickListener {
                permissionRequestDialog(this@WifiListActivity, "申请打开Wifi，用于搜索Wifi") {
                    requestTurnOnWifi()
                }
            }
        ))
        val locationPermissionText = getString(R.string.location_permission)
        list.add(PermissionModel(
            iconResId = R.drawable.ic_position_black_24dp,
            message = locationPermissionText,
            isEnabled = ContextCompat.checkSelfPermission(
                this@WifiListActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED,
            onClickListener = View.OnClickListener {
                // Saves the rationale flag before requesting. onRequestPermissionsResult compares
                // it with the flag after a denial: false before and false after means "don't ask
                // again", which sends the user to app settings. A first denial typically gives
                // false then true, so no settings jump happens.
                shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    this@WifiListActivity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                permissionRequestDialog(
                    context = this@WifiListActivity,
                    content = "请求打开定位权限，由于Android系统的限制，高版本的Android搜索Wifi需要打开定位权限，权限只用于搜索Wifi进行配网"
                ) {
                    ActivityCompat.requestPermissions(
                        this@WifiListActivity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_FINE_LOCATION
                    )
                }
            }
        ))
        val locationServiceText = getString(R.string.location_service)
        list.add(PermissionModel(
            iconResId = R.drawable.ic_position_black_24dp,
            message = locationServiceText,
            isEnabled = isLocationEnable(this@WifiListActivity),
            onClickListener = View.OnClickListener {
                permissionRequestDialog(
                    context = this@WifiListActivity,
                    content = "请求打开位置服务，由于Android系统的限制，高版本的Android搜索Wifi需要打开位置服务，权限只用于搜索Wifi进行配网"
                ) {
                    setLocationService()
                }
            }
        ))
        return list
    }

    /**
     * The same three checks as the rows' isEnabled values; scanning starts only when all are true.
     */
    private fun hasReady(): Boolean {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return (wifiManager.isWifiEnabled
                && isLocationEnable(this@WifiListActivity)
                && ContextCompat.checkSelfPermission(
            this@WifiListActivity,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED)
    }

    /**
     * Either the network or the GPS provider being on counts as location enabled.
     */
    private fun isLocationEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return networkProvider || gpsProvider
    }

    private class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById(R.id.message)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val button: FrameLayout = itemView.findViewById(R.id.button)
        val tvButton: TextView = itemView.findViewById(R.id.tv_button)
    }

    private class PermissionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val array = ArrayList<PermissionModel>()

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PermissionViewHolder) {
                val itemUiModel = array[position]
                holder.icon.setImageResource(itemUiModel.iconResId)
                holder.message.text = itemUiModel.message
                // An enabled row shows the "already opened" label on a transparent background, but
                // the click listener set in onCreateViewHolder stays attached.
                if (itemUiModel.isEnabled) {
                    holder.button.setBackgroundColor(Color.TRANSPARENT)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.already_opened)
                    holder.tvButton.setTextColor(ContextCompat.getColor(
                        holder.itemView.context, R.color.semi_blue_black_500))
                    holder.tvButton.textSize = 12f
                } else {
                    holder.button.setBackgroundResource(R.drawable.round_background_corner_14)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.open)
                    holder.tvButton.setTextColor(ContextCompat.getColor(
                        holder.itemView.context, R.color.campus_blue))
                    holder.tvButton.textSize = 14f
                }
            }
        }

        override fun onCreateViewHolder(container: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_permission, container, false)
            val viewHolder = PermissionViewHolder(view)
            // Looks up the row by adapterPosition at click time, so clicks still reach the right
            // model after updatePermission replaces the list.
            viewHolder.button.setOnClickListener {
                val adapterPosition = viewHolder.adapterPosition
                array[adapterPosition].onClickListener.onClick(it)
            }
            return viewHolder
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        fun updatePermission(list: List<PermissionModel>) {
            array.clear()
            array.addAll(list)
            notifyDataSetChanged()
        }
    }

    /**
     * Also runs before onResume on return from settings, so onResume checks the conditions again
     * right after this.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // If the permission is still not granted, nothing happens here, and onResume decides
            // whether to show the dialog.
            REQUEST_CODE_LOCATION_SETTINGS -> {
                // 从系统位置服务设置页面回来,判断是否定位权限开启了,如果是则开始扫描
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    if (hasReady()) {
                        // 满足条件了
                        startScan()
                        // Dismissing after hasReady is true means the dismiss listener sees ready
                        // conditions and does not finish the activity.
                        dialog?.dismiss()
                    } else {
                        // 刷新界面
                        permissionAdapter.updatePermission(generatePermissionArray())
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Used when the system permission prompt can no longer appear, letting the user grant the
     * permission by hand.
     */
    private fun requestLocationPermissionInSettings() {
        val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", applicationContext.packageName, null)
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS)
    }

    /**
     * Not started for a result; the Wi-Fi change comes back through the receiver broadcast and
     * onResume.
     */
    internal fun requestTurnOnWifi() {
        val intent = Intent(android.provider.Settings.ACTION_WIFI_SETTINGS)
        startActivity(intent)
    }

    internal fun setLocationService() {
        val intent = Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS)
    }

    override fun onBackPressed() {
        // Set before super so the code is in place when the activity finishes.
        setResult(NO_SELECTED)
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lays content out behind the status bar; the light status bar flag is added only from M,
        // the first level that has it.
        @Suppress("DEPRECATION")
        this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            @Suppress("DEPRECATION")
            this.window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }
        setContentView(R.layout.activity_wifi_list)
        val toolbar = findViewById<HigToolbar>(R.id.toolbar)
        toolbar.setupActivity(this)
        val recyclerView = findViewById<RecyclerView>(R.id.wifi_list)
        recyclerView.adapter = adapter

        adapter.onItemClickListener = (object : WifiListAdapter.OnItemClickListener {
            override fun onItemClick(parent: ViewGroup, itemView: View, position: Int) {
                // Returns the tapped ScanResult and closes; the position indexes the same
                // scanResults list the adapter is showing.
                val scanResult = adapter.scanResults[position]
                val intent = Intent()
                intent.putExtra(EXTRA_SCAN_RESULT, scanResult)
                setResult(WIFI_SELECTED, intent)
                finish()
            }
        })

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Pull-to-refresh scans without calling hasReady first.
        refreshLayout.setOnRefreshListener {
            startScan()
        }
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(this, R.color.campus_blue))

        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        // Registered for the whole lifetime and unregistered in onDestroy; the receiver checks
        // isShown itself.
        registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the dismiss listener first so that dismissing during destroy does not run
        // hasReady/finish on a dying activity.
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        unregisterReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
        // From here on, the receiver ignores Wi-Fi-enabled and provider-change events.
        isShown = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            PERMISSION_REQUEST_FINE_LOCATION -> {
                // 从系统权限设置页面回来,判断是否定位权限开启了,如果是则开始扫描
                if (ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // 检查是否所有权限都准备好了
                    if (hasReady()) {
                        // 满足条件了
                        startScan()
                        dialog?.dismiss()
                    } else {
                        // 刷新界面
                        permissionAdapter.updatePermission(generatePermissionArray())
                    }
                } else {
                    // 请求失败了,当用户点击了禁止并且选中了不再询问之后就不能再弹出系统权限框了
                    val shouldRation = ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    // Both false means the user denied with "don't ask again", because no system
                    // prompt can show any more. The stored value then carries the latest state
                    // into the next request.
                    if (!shouldShowRationale && !shouldRation) {
                        // 首次权限申请,即不是在提示,同时再次申请并且不是获取权限,即用户点击了禁止并且选了不再询问
                        // 这里需要跳转设置页面,提示用户开启
                        requestLocationPermissionInSettings()
                    }
                    shouldShowRationale = shouldRation
                }
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs on first start and after every settings screen or permission prompt, making it the main
     * place where the dialog is shown or cleared.
     */
    override fun onResume() {
        super.onResume()

        isShown = true
        // Scans whenever ready, even with a dialog still up; that dialog is dismissed just below.
        if (hasReady()) {
            // 满足条件了
            startScan()
        }
        val dialog = dialog
        if (dialog != null) {
            // dialog正显示
            if (hasReady()) {
                // 满足条件了
                dialog.dismiss()
            } else {
                // 刷新界面
                permissionAdapter.updatePermission(generatePermissionArray())
            }
        } else {
            if (!hasReady()) {
                // 刷新界面,并显示出来
                permissionAdapter.updatePermission(generatePermissionArray())
                // showDialog is called only when dialog is null, which prevents stacked dialogs.
                showDialog()
            }
        }
    }

    /**
     * Builds a new dialog on every call, so callers must check dialog for null first. Because it
     * is not cancelable, only the quit button or code can dismiss it.
     */
    private fun showDialog() {
        val alertDialogWrapper = AlertDialog.Builder(this)
        val contentView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_multi_permission, null)
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.adapter = permissionAdapter
        val title = contentView.findViewById<TextView>(R.id.title)
        title.setText(R.string.turn_on_these_option_to_add_device)
        // Quit dismisses and then finishes whether or not the conditions are met.
        contentView.findViewById<View>(R.id.tv_quit).setOnClickListener {
            dialog?.dismiss()
            finish()
        }
        alertDialogWrapper.setView(contentView)
        alertDialogWrapper.setCancelable(false)
        val alertDialog = alertDialogWrapper.create()
        alertDialog?.window?.apply {
            // requestFeature must run before the dialog's content is installed, so it comes before
            // show.
            this.requestFeature(Window.FEATURE_NO_TITLE)
            this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: Log.w("Dialog", "dialog window not init")
        // Clears the dialog reference. If the conditions are still unmet, the list cannot work, so
        // the activity closes.
        alertDialog?.setOnDismissListener {
            dialog = null
            if (!hasReady()) {
                finish()
            }
        }
        alertDialog?.show()
        // Assigned after show, so while show runs the field still holds its previous value.
        dialog = alertDialog
    }

    /**
     * 开始Wifi扫描
     */
    private fun startScan() {
        // Turns the spinner on and empties the list so old results disappear until
        // SCAN_RESULTS_AVAILABLE_ACTION arrives. The startScan result is only logged, so a refused
        // scan leaves the spinner running until a later broadcast.
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        refreshLayout.isRefreshing = true
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            val result = wifiManager.startScan()
            Log.d(TAG, "Scan operate result: $result")
            adapter.scanResults.clear()
            adapter.notifyDataSetChanged()
        }
    }
    @SuppressLint("NotifyDataSetChanged")
    private fun updateResults() {
        val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager != null) {
            val filteredSet = HashSet<String>()
            // Results replace the current list on every broadcast.
            adapter.scanResults.clear()
            adapter.scanResults.addAll(wifiManager.scanResults
                .filter {
                    // Drops hidden networks, whose SSID is empty or null.
                    !it.SSID.isNullOrEmpty()
                }
                .filter {
                    // HashSet.add returns false for a repeat, so only the first ScanResult per
                    // SSID in the system's order is kept, which is not necessarily the strongest.
                    // For example, "Home" at -70 dBm listed before "Home" at -50 dBm keeps the -70
                    // entry.
                    filteredSet.add(it.SSID)
                }
                .sortedWith(object : Comparator<ScanResult> {
                    override fun compare(o1: ScanResult, o2: ScanResult): Int {
                        // compareSignalLevel is positive when the first level is stronger, so
                        // negating it puts the strongest first. For example, -40 vs -80 gives a
                        // positive value, which becomes negative, so -40 sorts ahead.
                        return -WifiManager.compareSignalLevel(o1.level, o2.level)
                    }
                }))
            adapter.notifyDataSetChanged()
        }
    }
}
