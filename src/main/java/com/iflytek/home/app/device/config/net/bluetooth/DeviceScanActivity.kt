/*
 * Scans for Bluetooth LE devices, lists those whose name matches a fixed prefix, and hands the
 * tapped device to BluetoothLeService, moving to InputNetActivity when a broadcast reports
 * CONNECTED. onCreate checks Bluetooth support, location permission and location services, then
 * registers the receiver. onResume clears the list and starts a scan, or asks to turn Bluetooth
 * on. Each scan ends after 15 s through a delayed runnable posted on the toolbar. onPause stops
 * the scan and clears isShown, and the receiver ignores every broadcast while isShown is false.
 */
package com.iflytek.home.app.device.config.net.bluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.iflytek.home.app.R
import com.iflytek.home.app.device.bluetooth.BluetoothDevicesAdapter
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.ProgressDialog

class DeviceScanActivity : AppCompatActivity() {

    companion object {
        private const val TAG: String = "DeviceScanActivity"
        /**
         * The permission code is matched only in onRequestPermissionsResult and the others only in
         * onActivityResult, so the shared value 1 never reaches the same handler twice.
         */
        private const val REQUEST_ENABLE_BT = 1
        private const val PERMISSION_REQUEST_COARSE_LOCATION = 1
        private const val REQUEST_CODE_LOCATION_SETTINGS = 2
    }

    /**
     * Read from the launching intent's "product" extra in onCreate and passed unchanged to
     * InputNetActivity on CONNECTED; it stays null if the extra is absent.
     */
    protected var product: Product? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null

    /**
     * True only between onResume and onPause; while false, the receiver starts no scan, dialog or
     * navigation.
     */
    private var isShown: Boolean = false
    /**
     * Set by showProgressDialog and cleared by dismissProgressDialog; the item click reads it
     * right after the connect attempt to learn whether a dialog was shown.
     */
    private var isShowingProgress = false
    private var mWifiManager: WifiManager? = null
    private var progressDialog: ProgressDialog? = null

    private var isScanning = false
    private val stopScanRunnable = Runnable { stopScan() }

    /**
     * Its devices list is the only store of found devices; the scan callback, the re-discovery
     * button and onResume all replace or change it.
     */
    private val mBluetoothDevicesAdapter = BluetoothDevicesAdapter()
    val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            val device = result?.device
            device ?: return
            val deviceName = device.name
            // Devices without a name are dropped, and the prefix match ignores case.
            if (deviceName != null && deviceName.startsWith("ifly", true)) {
                // The first match after the list was left null creates a new list holding just
                // that device.
                if (mBluetoothDevicesAdapter.devices == null) {
                    mBluetoothDevicesAdapter.devices = mutableListOf()
                    mBluetoothDevicesAdapter.devices?.add(device)
                } else {
                    mBluetoothDevicesAdapter.devices?.run {
                        val old = iterator()
                        while (old.hasNext()) {
                            val bluetoothDevice = old.next()
                            // An entry is replaced when either its address or its name matches, so
                            // repeated advertisements never add rows; for example, list
                            // [A(addr1,"ifly-x")] plus B(addr2,"ifly-x") becomes [B].
                            if (bluetoothDevice.address == device.address || bluetoothDevice.name == device.name) {
                                old.remove()
                            }
                        }
                        add(device)
                        sortWith(DeviceNameComparator)
                    }
                }
                // Every accepted result refreshes the whole list, which keeps row positions equal
                // to list indexes for the click handler.
                mBluetoothDevicesAdapter.notifyDataSetChanged()
            }
        }
    }

    private fun dismissProgressDialog() {
        // Allowing state loss lets the receiver dismiss the dialog even after the activity state
        // was saved; both fields are reset so the next show starts fresh.
        progressDialog?.dismissAllowingStateLoss()
        progressDialog = null
        isShowingProgress = false
    }

    private fun isLocationEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        var networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        var gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        // Location counts as enabled if either the network or the GPS provider is on; it is false
        // only when both are off.
        if (networkProvider || gpsProvider) {
            return true
        }
        return false
    }

    //处理扫描状态变化
    private fun onScanStateChanged(scanning: Boolean) {
        // While scanning, the re-discovery button and subhead are hidden and the discovery message
        // is shown; when idle, the reverse holds.
        if (scanning) {
            (findViewById<Button>(R.id.re_discovery)).visibility = View.GONE
            (findViewById<TextView>(R.id.tv_subhead)).visibility = View.GONE
            (findViewById<LinearLayout>(R.id.discovery_message)).visibility = View.VISIBLE

        } else {
            (findViewById<Button>(R.id.re_discovery)).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tv_subhead)).visibility = View.VISIBLE
            (findViewById<LinearLayout>(R.id.discovery_message)).visibility = View.GONE
        }
    }

    //请求打开蓝牙状态
    private fun requestTurnOnBluetooth() {
        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        // The answer comes back in onActivityResult under REQUEST_ENABLE_BT, where a cancel closes
        // the activity.
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
    }

    //打开定位
    private fun setLocationService() {
        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        // On return, onActivityResult checks the providers again and only reports the outcome in a
        // toast.
        startActivityForResult(intent, REQUEST_CODE_LOCATION_SETTINGS)
    }

    private fun showProgressDialog() {
        progressDialog = ProgressDialog()
        // The dialog reads its text from the "message" argument, so the Bundle is filled before
        // show.
        progressDialog?.arguments = Bundle()
        progressDialog?.arguments?.putString("message", "连接中")
        progressDialog?.show(supportFragmentManager, "Progress")
        isShowingProgress = true
    }

    // 开始扫描
    private fun startScan() {
        // If the adapter or scanner is null, no scan runs, yet the UI still switches to scanning
        // and the stop is still posted, so it returns to idle after 15 s.
        isScanning = true

        onScanStateChanged(isScanning)

        // 扫描 15s
        val bluetoothLeScanner = mBluetoothAdapter?.bluetoothLeScanner
        bluetoothLeScanner?.startScan(callback)
        // Each call posts its own stop after 15000 ms; a stop posted by an earlier call is removed
        // first so it cannot end a scan started later.
        findViewById<Toolbar>(R.id.toolbar).removeCallbacks(stopScanRunnable)
        findViewById<Toolbar>(R.id.toolbar).postDelayed(stopScanRunnable, 15000)
    }

    // 停止扫描
    private fun stopScan() {
        val bluetoothLeScanner = mBluetoothAdapter?.bluetoothLeScanner
        // The same callback object passed to startScan must be given here for the scanner to match
        // the scan; the call also runs when no scan is active, as from onPause or the item click.
        bluetoothLeScanner?.stopScan(callback)
        isScanning = false
        onScanStateChanged(isScanning)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For the enable request, only a cancel acts here; otherwise scanning is left to onResume,
        // which runs after this callback, or to the receiver's STATE_ON branch.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (resultCode == Activity.RESULT_CANCELED) {
                // 蓝牙没打开，取消配网
                toast("蓝牙未打开，退出配网")
                finish()
            }
            return
        } else if (requestCode == REQUEST_CODE_LOCATION_SETTINGS) {
            var message = if (isLocationEnable(this)) "定位已打开" else "定位未打开"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 23 the light status-bar flag is added to the existing flags, keeping the
        // others.
        val SDK_INT = Build.VERSION.SDK_INT
        if (SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR//设置状态栏中字体的颜色为黑色
        }
        setContentView(R.layout.activity_device_scan)
        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = ""
        }
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "您的设备暂不支持蓝牙", Toast.LENGTH_SHORT).show()
            finish()
        }
        product = intent?.getParcelableExtra("product")
        // A null adapter returns before the receiver is registered, which is why onDestroy
        // unregisters only when the adapter is non-null.
        val bluetoothAdapter = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothAdapter.adapter

        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "您的设备暂不支持蓝牙", Toast.LENGTH_SHORT).show()
            Log.v(TAG, "error_bluetooth_not_supported")
            finish()
            return
        }
        // The runtime request is sent only from the explanatory dialog's confirm action, and only
        // when coarse location is not yet granted.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionRequestDialog(
                    this,
                    "请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙进行配网"
                ) {
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                        PERMISSION_REQUEST_COARSE_LOCATION
                    )
                }
            }
        }
        mWifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        //开启定位服务
        if (!isLocationEnable(this)) {
            setLocationService()
        }
        findViewById<RecyclerView>(R.id.device_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.device_list).adapter = mBluetoothDevicesAdapter
        // Listens for the system Bluetooth state and for two app actions that carry a "state"
        // string or an "error_code" int.
        val intentFilter = IntentFilter()
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        intentFilter.addAction("com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_CONNECT_STATE_CHANGED")
        intentFilter.addAction("com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_FAILED_REASON")
        // mReceiver is a property initialized when the activity is constructed, before onCreate
        // runs, so it is non-null here even though it is declared further down.
        registerReceiver(mReceiver, intentFilter)

        findViewById<Button>(R.id.re_discovery).setOnClickListener {
            // Re-discovery empties the list before a fresh 15 s scan, so devices that are gone do
            // not linger.
            mBluetoothDevicesAdapter.devices = mutableListOf()
            mBluetoothDevicesAdapter.notifyDataSetChanged()
            startScan()
        }

        mBluetoothDevicesAdapter.setOnItemClickListener(object :
            BluetoothDevicesAdapter.OnItemClickListener {
            // With a non-null list, the tap shows the progress dialog, asks BluetoothLeService to
            // connect to the device at that position, and stops scanning; with a null list no
            // dialog appears, so the toast below is shown.
            override fun onItemClick(parent: ViewGroup, itemView: View, position: Int) {
                val devices = mBluetoothDevicesAdapter.devices
                devices?.run {
                    showProgressDialog()
                    val intent = Intent(this@DeviceScanActivity, BluetoothLeService::class.java)
                    intent.action = "com.iflytek.home.app.device.config.net.bluetooth.action.CONNECT"
                    // The position indexes the adapter list directly; this holds because every
                    // change to the list is followed by notifyDataSetChanged.
                    intent.putExtra("device", this[position])
                    this@DeviceScanActivity.startService(intent)
                    stopScan()
                }
                if (!isShowingProgress) {
                    toast("此蓝牙设备未正常工作")
                }
            }
        })
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(p0: Context?, p1: Intent?) {
            // While the activity is not in the foreground, every broadcast is ignored, including a
            // connection result.
            if (!isShown) {
                return
            }
            when (p1?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    val state = p1.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    // Only STATE_ON and STATE_OFF act; the turning states and the ERROR default
                    // fall through unhandled.
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            startScan()
                        }
                        BluetoothAdapter.STATE_OFF -> {
                            requestTurnOnBluetooth()
                        }
                    }
                }
                "com.iflytek.home.app.device.config.net.bluetooth.action.BLUETOOTH_CONNECT_STATE_CHANGED" -> {
                    // Without a "state" extra, the broadcast is dropped.
                    val state = p1.getStringExtra("state") ?: return
                    when (state) {
                        "CONNECTED" -> {
                            if (!isShown) {
                                return
                            }
                            // The progress dialog is closed before navigating; this activity stays
                            // on the back stack under InputNetActivity.
                            dismissProgressDialog()
                            val intent = Intent(this@DeviceScanActivity, InputNetActivity::class.java)
                            intent.putExtra("product", product)
                            this@DeviceScanActivity.startActivity(intent)
                        }
                        "DISCONNECTED" -> {
                            if (!isShown) {
                                return
                            }
                            // On DISCONNECTED, the failure dialog has a single button with no
                            // listener, so it only closes.
                            dismissProgressDialog()
                            val builder = AlertDialog.Builder(this@DeviceScanActivity)
                            builder.setTitle(R.string.connected_failed)
                            builder.setMessage("请稍候重新连接")
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }
                    }
                }
                "com.iflytek.home.app.device.config.net.bluetooth.action.SETUP_FAILED_REASON" -> {
                    // A missing code reads as -1; only code 1 is handled, and any other code
                    // leaves the progress dialog open.
                    val errorCode = p1.getIntExtra("error_code", -1)
                    when (errorCode) {
                        1 -> {
                            dismissProgressDialog()
                            val builder = AlertDialog.Builder(this@DeviceScanActivity)
                            builder.setTitle(R.string.connected_failed)
                            builder.setMessage("设备未处于配网状态")
                            builder.setPositiveButton(android.R.string.yes, null)
                            builder.show()
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This check mirrors the early return in onCreate, so unregister runs only when
        // registerReceiver did.
        if (mBluetoothAdapter != null) {
            unregisterReceiver(mReceiver)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                // Up navigation acts as Back, and the item is still passed to super afterwards.
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops whenever the screen leaves the foreground; onResume starts a new scan
        // with a cleared list.
        stopScan()
        isShown = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Only the location request code is matched; any other code goes to super.
        when (requestCode) {
            PERMISSION_REQUEST_COARSE_LOCATION -> {
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }
            else -> {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume discards earlier results and starts a new scan if Bluetooth is on; isShown
        // is set afterwards, at the end of this method.
        if (mBluetoothAdapter?.isEnabled == true) {
            mBluetoothDevicesAdapter.devices = mutableListOf()
            mBluetoothDevicesAdapter.notifyDataSetChanged()
            startScan()
        } else {
            requestTurnOnBluetooth()
        }
        isShown = true
    }
}
