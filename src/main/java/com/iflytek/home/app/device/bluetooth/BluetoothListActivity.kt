/*
 * Lists nearby Bluetooth devices whose names match a prefix and connects the one the user taps
 * over the A2DP profile. Discovery results reach mReceiver, which adds each new device to
 * blueToothDevices, skipping addresses already seen. That same list backs the RecyclerView
 * adapter. A tap stores the device in connectDevice, asks the adapter for an A2DP proxy and, once
 * it arrives, invokes connect through reflection. When a connection broadcast names the stored
 * device, the activity returns PAIR_FINISHED and closes. onCreate must set up the receiver, the
 * adapter and the views before onResume and the click handlers use them, and onDestroy releases
 * the proxy and the receiver.
 */
package com.iflytek.home.app.device.bluetooth

import android.Manifest
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.iflytek.home.app.R
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.toast

/**
 * desc   : 配网蓝牙列表
 */
class BluetoothListActivity : AppCompatActivity() {
    private lateinit var btnOpen: Button
    /**
     * This exact list instance is handed to BluetoothListAdapter, so appending here and calling
     * notifyDataSetChanged is how rows appear.
     */
    private var blueToothDevices = arrayListOf<BluetoothDevice>()
    /**
     * Holds the addresses already in blueToothDevices. Nothing clears it, so devices found in
     * earlier scans stay listed after a refresh.
     */
    private var deviceSet = hashSetOf<String>()
    private lateinit var bluetoothAdapter: BluetoothAdapter
    /**
     * Holds the A2DP proxy delivered to pairBluetooth's listener. It stays null until the first
     * row is tapped.
     */
    private var a2dp: BluetoothA2dp? = null
    /**
     * Holds the device tapped last. It is matched by address against connection broadcasts and
     * against the proxy's connected devices.
     */
    private var connectDevice: BluetoothDevice? = null
    private lateinit var bluetoothListAdapter: BluetoothListAdapter
    private lateinit var bluetoothList: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var product: Product
    private lateinit var labelContent: RelativeLayout
    private lateinit var tvTips: TextView
    private lateinit var refresh: TextView

    companion object {
        private const val REQUEST_PERMISSION = 13022

        /**
         * Passed to setResult once the tapped device reports connected, so the caller that started
         * this activity can tell that pairing completed.
         */
        const val PAIR_FINISHED = 10239
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It starts scans after adapter state
     * changes, fills the list, toggles the progress views and finishes the activity on a matching
     * connection.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            when (intent.action) {
                // This fires on every state change, not only on turning on. startDiscovery returns
                // false while the adapter is not on, so in practice only the switch to on starts a
                // scan.
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // 蓝牙开关状态的改变
                    bluetoothAdapter.startDiscovery()
                }

                BluetoothDevice.ACTION_FOUND -> {
                    // 发现设备
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    // Devices are listed only if the product has an a2dp entry and their name
                    // starts with its prefix.
                    product?.run {
                        a2dp?.run {
                            if (!device.name.isNullOrEmpty() && device.name.startsWith(prefix)) {
                                // Example: the same speaker is reported twice with address X. The
                                // first report adds it to both collections, and the second finds X
                                // in deviceSet and is skipped.
                                if (!deviceSet.contains(device.address)) {
                                    blueToothDevices.add(device)
                                    deviceSet.add(device.address)
                                    bluetoothListAdapter.notifyDataSetChanged()
                                }
                            }
                        }
                    }

                }

                // Shows the list and hides the tip text that onResume displays while Bluetooth is
                // off.
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    labelContent.visibility = View.VISIBLE
                    bluetoothList.visibility = View.VISIBLE
                    tvTips.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                }

                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    // Only the spinner is hidden; devices already found stay listed.
                    progressBar.visibility = View.GONE
                }

                BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                    // Int.MIN_VALUE matches no profile state, so a broadcast
                    // without EXTRA_STATE falls through the when.
                    val type = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE, Int.MIN_VALUE)
                    when (type) {
                        BluetoothProfile.STATE_DISCONNECTED -> {
                        }
                        // The broadcast's device is compared with connectDevice, which also
                        // supplies the name shown in the toast.
                        BluetoothProfile.STATE_CONNECTED -> {
                            if (TextUtils.equals(intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.address, connectDevice?.address)) {
                                toast("已连上" + connectDevice?.name)
                                setResult(PAIR_FINISHED)
                                finish()
                            }
                        }
                        BluetoothProfile.STATE_CONNECTING -> {
                            toast("连接中...")
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up connect(BluetoothDevice) on BluetoothA2dp by reflection and returns its Boolean
     * result. It returns false when the lookup or the call throws.
     */
    private fun connectA2dp(a2dp: BluetoothA2dp, device: BluetoothDevice): Boolean {
        try {
            val connect = BluetoothA2dp::class.java.getMethod(
                "connect",
                BluetoothDevice::class.java
            )
            return connect.invoke(a2dp, device) as Boolean
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Uses the same reflective pattern for disconnect. Any exception is printed and swallowed.
     */
    private fun disConnectA2dp(a2dp: BluetoothA2dp, device: BluetoothDevice) {
        try {
            val disconnect = BluetoothA2dp::class.java.getMethod(
                "disconnect",
                BluetoothDevice::class.java
            )
            disconnect.invoke(a2dp, device)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * enable() returns before the adapter is on. Discovery is started later by the
     * ACTION_STATE_CHANGED branch of mReceiver, so here a running scan is cancelled and restarted
     * only if the adapter is already on.
     */
    internal fun openAndSearchBluetooth() {
        // 强制打开蓝牙
        bluetoothAdapter.enable()

        // Cancelling first means a call made while a scan is running starts a fresh scan.
        if (bluetoothAdapter.isDiscovering) {
            bluetoothAdapter.cancelDiscovery()
        }
        if (bluetoothAdapter.isEnabled) bluetoothAdapter.startDiscovery()
    }

    /**
     * Invoked by the list adapter when a row is tapped.
     */
    private fun pairBluetooth(device: BluetoothDevice) {
        connectDevice = device
        // The proxy arrives asynchronously. Each call replaces a2dp, closing the previous proxy,
        // and onDestroy closes the last one.
        bluetoothAdapter.getProfileProxy(this, object : BluetoothProfile.ServiceListener {
            override fun onServiceDisconnected(profile: Int) {

            }

            override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
                // Only A2DP is requested below, so any other profile is ignored.
                when (profile) {
                    BluetoothProfile.A2DP -> {
                        val a2dp = proxy as BluetoothA2dp
                        // The identity check keeps a proxy delivered a second time from being
                        // closed right after it arrives.
                        this@BluetoothListActivity.a2dp?.let { if (it !== a2dp) bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, it) }
                        this@BluetoothListActivity.a2dp = a2dp
                        val connectedDevices = this@BluetoothListActivity.a2dp?.connectedDevices
                        var connect = false
                        // Sets connect when any device the proxy reports as connected has the
                        // tapped device's address. In that case only a toast is shown and no
                        // connect call is made.
                        connectedDevices?.map {
                            if (TextUtils.equals(connectDevice?.address, it.address)) {
                                connect = true
                            }
                        }

                        if (connect) {
                            toast("目前正连着该设备")
                        } else {
                            // The returned Boolean is ignored; success is learned from
                            // ACTION_CONNECTION_STATE_CHANGED in mReceiver.
                            connectA2dp(a2dp, device)
                        }

                    }
                    else -> Unit
                }
            }

        }, BluetoothProfile.A2DP)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so it is OR-ed onto the layout
        // flags only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_bluetooth_list)
        val toolbar = findViewById<Toolbar>(R.id.list_toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The caller must pass a Product under "product". Without it, !! throws and the activity
        // fails to start.
        product = intent.getParcelableExtra<Product>("product")!!

        labelContent = findViewById<RelativeLayout>(R.id.label_content)
        progressBar = findViewById<ProgressBar>(R.id.progress_bar)
        btnOpen = findViewById<Button>(R.id.btn_open)
        tvTips = findViewById<TextView>(R.id.tv_tips)
        refresh = findViewById<TextView>(R.id.refresh)

        val intentFilter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        }
        // The receiver uses bluetoothAdapter and bluetoothListAdapter, which are assigned later in
        // this onCreate. Broadcasts are delivered on the main thread, so none can be handled
        // before onCreate returns.
        registerReceiver(mReceiver, intentFilter)
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

        btnOpen.setOnClickListener {
            // Without coarse location permission, discovery finds nothing on newer Android. A
            // dialog explains this and then requests the permission, and the adapter is left alone
            // until the user taps again.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequestDialog(
                    this,
                    "请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙配网"
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQUEST_PERMISSION
                    )
                }
            } else {
                btnOpen.setText(R.string.bluetooth_already_opened)
                btnOpen.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary))
                openAndSearchBluetooth()
            }
        }

        // One second after creation, the same permission prompt is offered without a tap, so the
        // user meets it before pressing the button.
        btnOpen.postDelayed({
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                permissionRequestDialog(
                    this,
                    "请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙配网"
                ) {
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQUEST_PERMISSION
                    )
                }
            }
        }, 1000L)

        bluetoothList = findViewById<RecyclerView>(R.id.bluetooth_list)
        bluetoothListAdapter = BluetoothListAdapter(blueToothDevices) {
            pairBluetooth(it)
        }

        bluetoothList.adapter = bluetoothListAdapter

        // Restarts discovery from the refresh label; rows already listed stay because deviceSet
        // keeps their addresses.
        refresh.setOnClickListener {
            if (bluetoothAdapter.isDiscovering) {
                bluetoothAdapter.cancelDiscovery()
            }

            bluetoothAdapter.startDiscovery()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the last proxy kept by pairBluetooth. Unregistering stops broadcasts from
        // reaching the destroyed activity.
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp)
        unregisterReceiver(mReceiver)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_PERMISSION -> {
                // Only one permission is requested, so only the first result is checked. A grant
                // does nothing here; scanning starts when the button is tapped again or when
                // onResume finds the adapter already on.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // 权限申请失败
                    Snackbar.make(findViewById<LinearLayout>(R.id.list_content), "搜索蓝牙设备需要位置权限", Snackbar.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the screen, such as after the permission dialog, so the
        // button label and the list's visibility follow the adapter's current state.
        if (bluetoothAdapter.isEnabled) {
            btnOpen.setText(R.string.bluetooth_already_opened)
            btnOpen.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary))

            if (bluetoothAdapter.isDiscovering) {
                bluetoothAdapter.cancelDiscovery()
            }
            // Each resume restarts the scan, so devices that appeared while the screen was hidden
            // are found again.
            bluetoothAdapter.startDiscovery()
        } else {
            btnOpen.setText(R.string.open_bluetooth)
            btnOpen.setTextColor(ContextCompat.getColor(this, R.color.campus_blue))

            labelContent.visibility = View.GONE
            bluetoothList.visibility = View.GONE
            tvTips.visibility = View.VISIBLE
        }
    }

}
