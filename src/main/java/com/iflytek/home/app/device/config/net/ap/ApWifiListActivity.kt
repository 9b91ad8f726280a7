/*
 * Lists nearby open Wi-Fi networks whose SSID starts with the speaker prefix, lets the user join
 * one, and forwards the intent extras to ApDeviceConnectingActivity once the phone is on such a
 * network. Each onResume checks three conditions: Wi-Fi on, a location provider on, and
 * fine-location permission granted. If any is missing it shows a non-cancelable dialog listing
 * them, and otherwise it scans. The broadcast receiver then drives everything else: scan results
 * refill the list, Wi-Fi and location changes re-check the dialog, and connectivity changes update
 * the Done button and the connected mark. The receiver, the lifecycle methods and both adapters
 * share connectingSsid, dialog, isShown and the list adapter's connectSsid.
 */
package com.iflytek.home.app.device.config.net.ap

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.view.isVisible

import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.model.AuthCodeResponse
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.WifiManagerUtils
import com.iflytek.home.app.utils.enableImmersiveBar
import com.iflytek.home.app.widget.HigToolbar

@ParallaxBack
class ApWifiListActivity : AppCompatActivity() {
    /**
     * Read from EXTRA_WIFI_PREFIX in onCreate and used only through speakerPrefix, both for
     * filtering scan results and for enabling the Done button.
     */
    private var wifiPrefix: String? = null
    /** The speaker's network prefix: a null or empty one falls back to "IFLY_". */
    private val speakerPrefix: String
        get() = wifiPrefix?.takeIf { it.isNotEmpty() } ?: "IFLY_"
    /**
     * SSID a connection was last requested for, set by a row click or the single-result
     * auto-connect. It is cleared when a CONNECTED broadcast arrives, and until then it stops
     * updateResults from asking to connect to the same network again.
     */
    private var connectingSsid: String? = null
    private var isRefreshing = false

    /**
     * Registered in onCreate and unregistered in onDestroy, so it runs while the activity exists,
     * including while paused.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) return
            when (intent.action) {
                // A scan started by startScan finishes here, so the progress bar stays visible
                // until this broadcast arrives.
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    updateResults()
                    setRefreshing(false)
                }

                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 1)) {
                        WifiManager.WIFI_STATE_ENABLED -> {
                            // Only reacts while resumed; onResume repeats the same check on
                            // return, so nothing is missed while paused.
                            if (isShown) {
                                dialog?.let {
                                    // With the dialog open, the dialog closes and a scan starts
                                    // once all three conditions hold. Otherwise only the rows are
                                    // refreshed so the Wi-Fi row shows as opened.
                                    if (hasReady()) {
                                        it.dismiss()
                                        startScan()
                                    } else {
                                        permissionAdapter.updatePermission(
                                            generatePermissionArray()
                                        )
                                    }
                                } ?: run {
                                    if (!hasReady()) {
                                        permissionAdapter.updatePermission(
                                            generatePermissionArray()
                                        )
                                        showDialog()
                                    }
                                }
                            }

                        }

                        // Unlike the enabled branch, this does not check isShown, so turning Wi-Fi
                        // off brings the dialog back even while the activity is paused.
                        WifiManager.WIFI_STATE_DISABLED -> {
                            permissionAdapter.updatePermission(generatePermissionArray())
                            if (dialog == null) {
                                showDialog()
                            }
                        }
                    }
                }

                // Same handling as WIFI_STATE_ENABLED, triggered by the location service being
                // switched on or off.
                LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    if (isShown) {
                        dialog?.let {
                            if (hasReady()) {
                                it.dismiss()
                                startScan()
                            } else {
                                permissionAdapter.updatePermission(
                                    generatePermissionArray()
                                )
                            }
                        } ?: run {
                            if (!hasReady()) {
                                permissionAdapter.updatePermission(generatePermissionArray())
                                showDialog()
                            }
                        }
                    }
                }

                ConnectivityManager.CONNECTIVITY_ACTION -> {
                    val networkInfo = intent.getParcelableExtra<NetworkInfo>("networkInfo")
                    // Only CONNECTED is acted on; connecting, disconnected and other states are
                    // ignored.
                    val detailedState = networkInfo.detailedState
                    Log.d(TAG, "detailed id: $detailedState")
                    when (detailedState) {
                        NetworkInfo.DetailedState.CONNECTED -> {
                            val ssid = WifiManagerUtils.getConnectedSsid(this@ApWifiListActivity)
                            Log.d(TAG, "current connect ssid: $ssid")
                            // Done is enabled only when the current network starts with the
                            // prefix: with the default prefix, "IFLY_1234" enables it and
                            // "HomeNet" disables it.
                            findViewById<Button>(R.id.done).isEnabled =
                                ssid != null && ssid.startsWith(speakerPrefix)
                            connectingSsid = null
                            // The adapter shows the selected mark on the row matching connectSsid
                            // and hides the connecting indicator once it equals connectingSsid.
                            wifiListAdapter.connectSsid = ssid
                            wifiListAdapter.notifyDataSetChanged()
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    /**
     * Builds the three dialog rows in a fixed order: Wi-Fi, location permission, location service.
     * Each row records whether that condition holds at call time and a click action that asks for
     * it, so it must be rebuilt after any state change.
     */
    private fun generatePermissionArray(): ArrayList<PermissionModel> {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return ArrayList<PermissionModel>().also {
            it.add(
                PermissionModel(
                    R.drawable.ic_wifi_black_24dp,
                    getString(R.string.wifi),
                    wm.isWifiEnabled,
                    View.OnClickListener {
                        // The confirmation only opens system Wi-Fi settings; the
                        // WIFI_STATE_CHANGED broadcast or the next onResume picks up the result.
                        permissionRequestDialog(
                            this,
                            requestString = "申请打开Wifi，用于搜索Wifi",
                            okListener = { requestTurnOnWifi() })
                    }
                )
            )
            it.add(
                PermissionModel(
                    R.drawable.ic_position_black_24dp,
                    getString(R.string.location_permission),
                    PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED,
                    View.OnClickListener {
                        // Recorded before the permission request.
                        shouldShowRationale =
                            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(
                                this,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            )
                        permissionRequestDialog(
                            this,
                            requestString = "请求打开定位权限，由于Android系统的限制，高版本的Android搜索Wifi需要打开定位权限，权限只用于搜索Wifi进行配网",
                            okListener = {
                                androidx.core.app.ActivityCompat.requestPermissions(
                                    this,
                                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                    PERMISSION_REQUEST_FINE_LOCATION
                                )
                            }
                        )
                    }
                )
            )
            // The location-service row opens the system location settings rather than asking for a
            // runtime permission.
            it.add(
                PermissionModel(
                    R.drawable.ic_position_black_24dp,
                    getString(R.string.location_service),
                    isLocationEnable(this),
                    onClickListener = View.OnClickListener {
                        permissionRequestDialog(
                            this,
                            requestString = "请求打开定位权限，由于Android系统的限制，高版本的Android搜索Wifi需要打开定位权限，权限只用于搜索Wifi进行配网",
                            okListener = {
                                setLocationService()
                            }
                        )
                    }
                )
            )
        }
    }

    /**
     * True only when Wi-Fi is on, at least one location provider is on and fine-location
     * permission is granted: the same three conditions the dialog rows show.
     */
    private fun hasReady(): Boolean {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wm.isWifiEnabled && isLocationEnable(this) && PermissionChecker.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Either the network or the GPS provider being enabled counts as location on.
     */
    private fun isLocationEnable(context: Context): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return networkProvider || gpsProvider
    }

    internal var shouldShowRationale = false
    fun requestTurnOnWifi() {
        startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
    }

    fun setLocationService() {
        startActivityForResult(
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
            REQUEST_CODE_LOCATION_SETTINGS
        )
    }

    /**
     * Starting a refresh hides the empty text; stopping it leaves that text for updateResults to
     * set.
     */
    private fun setRefreshing(refresh: Boolean) {
        isRefreshing = refresh
        if (isRefreshing) {
            findViewById<TextView>(R.id.empty_text).visibility = View.GONE
        }
        findViewById<ProgressBar>(R.id.progress_bar).visibility =
            if (isRefreshing) View.VISIBLE else View.GONE
    }

    /**
     * Builds the non-cancelable permission dialog around permissionAdapter, which the caller must
     * have filled beforehand.
     */
    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        val root = LayoutInflater.from(this).inflate(R.layout.dialog_multi_permission, null)
        root.findViewById<RecyclerView>(R.id.recycler_view).adapter = permissionAdapter
        root.findViewById<TextView>(R.id.title)
            .setText(R.string.turn_on_these_option_to_add_device)
        // The close button always leaves the screen: dismiss runs the dismiss listener, and finish
        // follows regardless.
        root.findViewById<View>(R.id.close).setOnClickListener { dialog?.dismiss();finish() }
        builder.setView(root)
        builder.setCancelable(false)
        val dialog = builder.create()
        // The title feature must be requested before show, and the transparent background lets the
        // layout's own shape show through.
        dialog.window?.apply {
            requestFeature(Window.FEATURE_NO_TITLE)
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        } ?: Log.w("Dialog", "dialog window not init")

        // Any dismissal clears the field so callers know no dialog is open. If the conditions
        // still fail, the activity finishes, since scanning cannot work without them.
        dialog.setOnDismissListener {
            this.dialog = null
            if (!hasReady()) {
                finish()
            }
        }
        dialog.show()
        // Assigned after show, and the receiver and onResume test this field to choose between
        // refreshing rows and opening a new dialog.
        this.dialog = dialog
    }

    /**
     * True between onResume and onPause; the receiver skips dialog handling for location and
     * Wi-Fi-enabled events while it is false.
     */
    private var isShown = false
    private var dialog: AlertDialog? = null
    private val permissionAdapter: PermissionAdapter = PermissionAdapter()

    /**
     * When ready, marks the current network and scans first, then settles the dialog. Dismissing
     * an open dialog here triggers its listener, which clears the field and does not finish
     * because hasReady is true.
     */
    override fun onResume() {
        super.onResume()
        isShown = true
        if (hasReady()) {
            val ssid = WifiManagerUtils.getConnectedSsid(this@ApWifiListActivity)
            wifiListAdapter.connectSsid = ssid
            startScan()
        }
        dialog?.let {
            if (hasReady()) {
                it.dismiss()
            } else {
                permissionAdapter.updatePermission(generatePermissionArray())
            }
        } ?: run {
            if (!hasReady()) {
                permissionAdapter.updatePermission(generatePermissionArray())
                showDialog()
            }
        }

    }

    /**
     * Binds the views of one permission row.
     */
    private class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById(R.id.message)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val button: FrameLayout = itemView.findViewById(R.id.button)
        val tvButton: TextView = itemView.findViewById(R.id.tv_button)
    }

    /**
     * One dialog row: icon, label, whether the condition is already met and what tapping the row's
     * button does.
     */
    private data class PermissionModel(
        val iconResId: Int,
        val message: String,
        val isEnabled: Boolean,
        val onClickListener: View.OnClickListener
    )

    /**
     * Holds the rows produced by generatePermissionArray. The list is replaced wholesale, never
     * edited in place.
     */
    private class PermissionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val array = ArrayList<PermissionModel>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(
                R.layout.item_permission,
                parent,
                false
            )
            val holder = PermissionViewHolder(itemView)
            // The click looks up the row by its position when the click happens, so after
            // updatePermission it runs the current model's action, not the one bound when the
            // holder was created.
            holder.button.setOnClickListener {
                val model = array[holder.adapterPosition]
                model.onClickListener.onClick(it)
            }
            return holder
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

            if (holder is PermissionViewHolder) {
                val model = array[position]
                holder.icon.setImageResource(model.iconResId)
                holder.message.text = model.message
                // A met condition shows a plain "already opened" label at 12sp, and an unmet one
                // shows a rounded "open" button at 14sp.
                if (model.isEnabled) {
                    holder.button.setBackgroundColor(Color.TRANSPARENT)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.already_opened)
                    holder.tvButton.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.semi_blue_black_500))
                    holder.tvButton.textSize = 12f
                } else {
                    holder.button.setBackgroundResource(R.drawable.round_background_corner_14)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.open)
                    holder.tvButton.setTextColor(ContextCompat.getColor(holder.itemView.context,R.color.campus_blue))
                    holder.tvButton.textSize = 14f
                }
            }
        }

        override fun getItemCount(): Int = array.size
        /**
         * Clears, refills and redraws everything; there are always three rows.
         */
        fun updatePermission(newArray: List<PermissionModel>) {
            array.clear()
            array.addAll(newArray)
            notifyDataSetChanged()
        }
    }

    /**
     * Stops the receiver from opening or closing the dialog until the next onResume.
     */
    override fun onPause() {
        super.onPause()
        isShown = false
    }

    /**
     * Empties the visible list before asking the system to scan, so stale entries vanish. The new
     * ones appear only when SCAN_RESULTS_AVAILABLE arrives and calls updateResults.
     */
    private fun startScan() {
        setRefreshing(true)
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wm != null) {
            wifiListAdapter.scanResults.clear()
            wifiListAdapter.notifyDataSetChanged()
            wm.startScan()
        }
    }

    /**
     * Rebuilds the list from the latest system scan results. It filters them in the order shown,
     * then sorts them, and the empty text afterwards reflects whether any network survived.
     */
    private fun updateResults() {
        val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val prefix = speakerPrefix
        if (wm != null) {
            // Despite its name, this set holds SSIDs already seen, so only the first scan entry
            // for each SSID is kept.
            val capabilityLevel = HashSet<String>()
            wifiListAdapter.scanResults.clear()
            wifiListAdapter.scanResults.addAll(wm
                .scanResults
                .asSequence()
                .filter { !it.SSID.isNullOrEmpty() }
                .filter {
                    // The duplicate check runs before the open-network and prefix filters. So if
                    // an SSID first appears as a secured entry and again as an open one, the
                    // secured entry is kept and then dropped, and the SSID disappears.
                    if (capabilityLevel.contains(it.SSID)) {
                        false
                    } else {
                        capabilityLevel.add(it.SSID)
                        true
                    }
                }
                .filter {
                    // Keeps only networks with no security flags: an empty capabilities string or
                    // exactly "[ESS]". Any WPA or WEP entry is excluded.
                    it.capabilities == "" || it.capabilities == "[ESS]"
                }
                .filter {
                    // The sort comes last and is strongest first: for levels -40 and -70 dBm,
                    // compareSignalLevel is positive, the negation puts -40 first.
                    it.SSID.startsWith(prefix)
                }.sortedWith { lhs, rhs ->
                    -WifiManager.compareSignalLevel(lhs.level, rhs.level)
                })
            // A single matching device hotspot is connected to automatically
            if (wifiListAdapter.itemCount == 1) {
                val scanResult = wifiListAdapter.scanResults[0]
                // Skips the connect call if the phone is already on that network or a connect to
                // it is already pending, so repeated scan broadcasts do not restart the
                // connection.
                if (WifiManagerUtils.getConnectedSsid(baseContext) != scanResult.SSID && connectingSsid != scanResult.SSID) {
                    connectingSsid = scanResult.SSID
                    WifiManagerUtils.connect(baseContext, scanResult.SSID)
                }
            }
            wifiListAdapter.notifyDataSetChanged()
        }
        // Runs even when WifiManager is unavailable, in which case it reflects whatever the list
        // last held.
        findViewById<TextView>(R.id.empty_text).visibility =
            if (wifiListAdapter.itemCount == 0) View.VISIBLE else View.GONE
    }

    /**
     * Assigned in onCreate before the receiver is registered, so receiver callbacks and onResume
     * always find it initialized.
     */
    private lateinit var wifiListAdapter: WifiListAdapter
    /**
     * Reads the setup extras once and captures them in the Done click, which passes them on
     * unchanged, except that the prefix stays here. Done starts disabled and is only enabled by a
     * CONNECTED broadcast for a network with the prefix.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableImmersiveBar(this)
        setContentView(R.layout.activity_ap_wifi_list)
        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, false, false)
        val ssid = intent?.getStringExtra(EXTRA_WIFI_NAME)
        val pwd = intent?.getStringExtra(EXTRA_WIFI_PASSWORD)
        val img = intent?.getStringExtra(EXTRA_DEVICE_IMAGE)
        wifiPrefix = intent?.getStringExtra(EXTRA_WIFI_PREFIX)
        val bssid = intent?.getStringExtra(EXTRA_BSSID)
        val clientId = intent?.getStringExtra(EXTRA_CLIENT_ID)
        val authCode = intent?.getParcelableExtra<AuthCodeResponse>(EXTRA_AUTH_CODE)
        val product = intent.getParcelableExtra<Product>("product")
        findViewById<Button>(R.id.done).setOnClickListener {
            startActivity(Intent(this, ApDeviceConnectingActivity::class.java).apply {
                putExtra(EXTRA_WIFI_NAME, ssid)
                putExtra(EXTRA_WIFI_PASSWORD, pwd)
                putExtra(EXTRA_DEVICE_IMAGE, img)
                putExtra(EXTRA_CLIENT_ID, clientId)
                putExtra(EXTRA_BSSID, bssid)
                putExtra(EXTRA_AUTH_CODE, authCode)
                putExtra("product", product)
            })
        }

        findViewById<Button>(R.id.done).isEnabled = false


        val recycler = findViewById<RecyclerView>(R.id.recycler_view)
        // Tapping a row records it as connecting and redraws so its connecting indicator appears
        // at once, before any connectivity broadcast arrives.
        wifiListAdapter = WifiListAdapter { scanResult ->
            connectingSsid = scanResult.SSID
            WifiManagerUtils.connect(this, scanResult.SSID)
            wifiListAdapter.notifyDataSetChanged()
        }.also {
            recycler.adapter = it
        }

        findViewById<Button>(R.id.refresh).setOnClickListener {
            startScan()
        }

        // The dialog and scan logic rely on the broadcast actions handled above; none of them is
        // acted on until onResume has run, except Wi-Fi being disabled.
        registerReceiver(receiver, IntentFilter().apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
            addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        })
    }

    /**
     * Inner class so binding can read the activity's connectingSsid alongside its own connectSsid.
     */
    inner class WifiListAdapter(val itemClickListener: (ScanResult) -> Unit) :
        RecyclerView.Adapter<WifiListAdapter.WifiListHolder>() {
        /**
         * Filled and cleared directly by startScan and updateResults, which call
         * notifyDataSetChanged themselves.
         */
        val scanResults = arrayListOf<ScanResult>()
        var connectSsid: String? = null
        override fun onBindViewHolder(holder: WifiListHolder, position: Int) {
            val scanResult = scanResults[position]
            holder.tvWifi?.text = scanResult.SSID
            holder.ivSignal?.let {
                // The level is bucketed into 0 to 3, and each bucket shows the icon with one more
                // bar: for example, bucket 2 shows three bars.
                when (WifiManager.calculateSignalLevel(scanResult.level, 4)) {
                    0 -> {
                        it.setImageResource(R.drawable.ic_signal_wifi_1_bar_black_24dp)
                    }
                    1 -> {
                        it.setImageResource(R.drawable.ic_signal_wifi_2_bar_black_24dp)
                    }
                    2 -> {
                        it.setImageResource(R.drawable.ic_signal_wifi_3_bar_black_24dp)
                    }
                    3 -> {
                        it.setImageResource(R.drawable.ic_signal_wifi_4_bar_black_24dp)
                    }

                }
            }
            holder.ivSelect?.let {
                // The selected mark follows the connected network; TextUtils.equals treats two
                // nulls as equal and a null as unequal to any SSID.
                it.isVisible = TextUtils.equals(scanResult.SSID, connectSsid)
            }
            holder.itemView.setOnClickListener {
                itemClickListener(scanResult)
            }
            holder.connectingView?.let {
                // The indicator shows on the row being connected and disappears once the connected
                // SSID matches it, or once a CONNECTED broadcast clears connectingSsid.
                it.isVisible = scanResult.SSID == connectingSsid && connectingSsid != connectSsid
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WifiListHolder {
            return WifiListHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ap_wifi, parent, false)
            )
        }

        override fun getItemCount(): Int = scanResults.size

        /**
         * Each view lookup may yield null, and every use in onBindViewHolder is null-safe.
         */
        inner class WifiListHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivSelect: ImageView? =
                itemView.findViewById(R.id.iv_selected)
            val ivSignal: ImageView? =
                itemView.findViewById(R.id.iv_signal)
            val tvWifi: TextView? = itemView.findViewById(R.id.tv_wifi)
            val connectingView: View? = itemView.findViewById(R.id.connecting)
        }
    }

    /**
     * The dismiss listener is removed first so that closing the dialog during destruction cannot
     * call finish or re-check conditions on a dying activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        unregisterReceiver(receiver)
    }

    /**
     * The public keys name the extras read in onCreate and passed on to
     * ApDeviceConnectingActivity; the two request codes tag the permission request and the
     * location-settings screen.
     */
    companion object {
        private const val TAG = "ApWifiListActivity"
        const val EXTRA_DEVICE_IMAGE = "device_image"
        const val EXTRA_WIFI_NAME = "wifi_name"
        const val EXTRA_WIFI_PASSWORD = "wifi_password"
        const val EXTRA_WIFI_PREFIX = "wifi_prefix"
        const val EXTRA_BSSID = "bssid"
        const val EXTRA_CLIENT_ID = "client_id"
        const val EXTRA_AUTH_CODE = "auth_code"
        private const val PERMISSION_REQUEST_FINE_LOCATION = 1
        private const val REQUEST_CODE_LOCATION_SETTINGS = 2
    }
}
