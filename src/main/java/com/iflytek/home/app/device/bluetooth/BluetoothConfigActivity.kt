/*
 * Lists nearby Bluetooth devices found by classic discovery and opens a smart-config screen for
 * the one the user taps. onCreate always registers a receiver for found-device broadcasts, then
 * either asks for coarse location permission or calls init directly. init builds the list adapter
 * and gets the default Bluetooth adapter. onResume returns early until init has run, then either
 * asks the user to turn Bluetooth on or starts discovery. Each found device is merged into the
 * list, deduplicated by address and re-sorted; the menu item and the text button both clear the
 * list and restart discovery.
 */
package com.iflytek.home.app.device.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.extensions.permissionRequestDialog

@ParallaxBack
class BluetoothConfigActivity : AppCompatActivity() {

    /**
     * Stays null until init runs. A broadcast that arrives before then takes the else branch,
     * where apply on a null adapter does nothing, so that device is dropped.
     */
    private var adapter: BluetoothDevicesAdapter? = null
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent?.action
            when (action) {
                BluetoothDevice.ACTION_FOUND -> {
                    //蓝牙设备扫描结果
                    val device = intent!!.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                    val address = device.address
                    // When a list exists, any entry with the same address is removed, the new
                    // record is prepended and the list is re-sorted. For example, with [A, B],
                    // finding B again gives [B, A] before sorting.
                    if (adapter?.devices != null) {
                        //判断是否已经添加过该设备
                        val iterator = adapter?.devices?.iterator()!!
                        while (iterator.hasNext()) {
                            if (iterator.next().address == address) {
                                iterator.remove()
                            }
                        }
                        adapter?.apply {
                            // Prepending means the latest broadcast's record is the one kept for
                            // that address. The combined list replaces the old one through the
                            // adapter's devices property.
                            devices = (MutableList(1) { device } + adapter?.devices!!) as MutableList<BluetoothDevice>
                        }
                        // devices without a name go last, audio/video devices go first
                        adapter?.devices?.sortWith(Comparator { o1, o2 ->
                            when {
                                // sortWith is stable, so ties keep their prepend order. For
                                // example, phone P, then headset H, then unnamed U, found in that
                                // order, are held as [U, H, P] and sort to [H, P, U].
                                o1.name.isNullOrEmpty() -> if (o2.name.isNullOrEmpty()) 0 else 1
                                o2.name.isNullOrEmpty() -> -1
                                DeviceChecker.isAudioVideo(o1) -> if (DeviceChecker.isAudioVideo(o2)) 0 else -1
                                DeviceChecker.isAudioVideo(o2) -> 1
                                else -> 0
                            }
                        })
                    } else {
                        adapter?.apply {
                            devices = MutableList(1) { device }
                        }
                    }
                    // Refreshes the whole list, because the list object may have just been
                    // replaced and entries may have moved.
                    adapter?.apply {
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }
    private var mItemReDiscovery: MenuItem? = null

    private var mBluetoothAdapter: BluetoothAdapter? = null

    private var mEnableDeclined = false

    /**
     * Called from onCreate when permission is already held, or from the permission result. The
     * default adapter it fetches is null on hardware without Bluetooth, which onResume reports.
     */
    private fun init() {
        adapter = BluetoothDevicesAdapter()
        adapter?.apply {
            setOnItemClickListener(object : BluetoothDevicesAdapter.OnItemClickListener {
                override fun onItemClick(parent: ViewGroup, itemView: View, position: Int) {
                    val device: BluetoothDevice? = adapter?.devices?.get(position)
                    // The null-safe chain makes isNullOrEmpty cover both a missing device and a
                    // blank address; either case shows an error dialog instead of navigating.
                    if (device?.address.isNullOrEmpty()) {
                        val builder = AlertDialog.Builder(this@BluetoothConfigActivity)
                        builder.setTitle(R.string.tips)
                        builder.setMessage("错误的蓝牙设备地址")
                        builder.setPositiveButton(android.R.string.yes, null)
                        builder.show()
                    } else {
                        val intent = Intent(this@BluetoothConfigActivity, WaitDeviceSmartConfigActivity::class.java)
                        val bundle = Bundle()
                        // The next screen receives the address under "mac", the name under "name"
                        // (null for unnamed devices) and a "type" extra set to "Bluetooth".
                        bundle.putString("mac", device?.address)
                        bundle.putString("name", device?.name)
                        intent.putExtras(bundle)
                        intent.putExtra("type", "Bluetooth")
                        startActivity(intent)
                    }
                }
            })
        }
        val rv_bluetooth = findViewById<RecyclerView>(R.id.recyclerView)
        rv_bluetooth.adapter = adapter
        rv_bluetooth.layoutManager = LinearLayoutManager(this)
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The light status bar flag needs API 23. OR-ing it in keeps the decor view's existing
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decor = window.decorView
            decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_bluetooth_config)

        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Same reset as the menu item: empty the list, cancel any scan in progress, then start a
        // fresh one.
        findViewById<TextView>(R.id.re_discovery)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                adapter?.apply {
                    devices = mutableListOf()
                    notifyDataSetChanged()
                }
                mBluetoothAdapter?.cancelDiscovery()
                mBluetoothAdapter?.startDiscovery()
            }
        })

        // The request itself is made in the lambda handed to permissionRequestDialog, and its
        // outcome arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this@BluetoothConfigActivity.permissionRequestDialog(
                        "请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙"
                ) {
                    ActivityCompat.requestPermissions(this@BluetoothConfigActivity, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_PERMISSION)
                }
        } else {
            init()
        }


        // Registered whatever the permission state, so the unconditional unregister in onDestroy
        // always has a matching registration.
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        registerReceiver(mReceiver, filter)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_bluetooth_config, menu)
        mItemReDiscovery = menu?.findItem(R.id.action_re_discovery)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Stops any scan this screen started and removes the receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        mBluetoothAdapter?.cancelDiscovery()
        unregisterReceiver(mReceiver)
    }

    /**
     * Handles the up arrow and the re-discovery item, then still passes every item to super.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.action_re_discovery -> {
                adapter?.apply {
                    devices = mutableListOf()
                }
                adapter?.apply {
                    notifyDataSetChanged()
                }
                mBluetoothAdapter?.cancelDiscovery()
                mBluetoothAdapter?.startDiscovery()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // only the last result decides
            var granted = false
            grantResults.map { granted = it == PackageManager.PERMISSION_GRANTED }
            // On grant, init sets up the list. On denial, the activity finishes.
            if (granted) {
                init()
            } else {
                finish()
            }
        }
    }

    /**
     * Records a declined enable request so onResume does not relaunch the enable dialog every time
     * it runs. The flag is never cleared while this activity instance lives.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK) {
            mEnableDeclined = true
        }
    }

    override fun onResume() {
        super.onResume()
        // init() has not run yet; onResume runs again after the permission result.
        if (adapter == null) return
        // A null adapter means the device has no Bluetooth; the toast is shown on every resume.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "无法使用蓝牙", Toast.LENGTH_SHORT).show()
        } else {
            // If Bluetooth is off and the user has not declined, ask the user to enable it. onResume
            // runs again when that dialog returns, and discovery starts then if the adapter is on.
            if (!mBluetoothAdapter!!.isEnabled && !mEnableDeclined) {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(intent, REQUEST_ENABLE_BT)
            } else if (mBluetoothAdapter!!.isEnabled) {
                // Discovery is started on each resume while Bluetooth is on. If Bluetooth is off
                // and the request was declined, nothing starts.
                mBluetoothAdapter?.startDiscovery()
            }
        }
    }

    companion object {
        /**
         * Request codes that route results back to onActivityResult and
         * onRequestPermissionsResult.
         */
        private const val REQUEST_ENABLE_BT = 10010
        private const val REQUEST_PERMISSION = 10011
    }

}
