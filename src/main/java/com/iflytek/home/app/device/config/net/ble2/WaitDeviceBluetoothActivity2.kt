/*
 * Runs the screen that waits for a Bluetooth device during network setup. It binds BleService,
 * shows the chosen product model's image and hint, and starts a scan only when hasReady() finds
 * Bluetooth on, a location provider on and fine-location permission granted. While the screen is
 * in front and a prerequisite is missing, a non-cancelable dialog lists the three prerequisites
 * through PermissionAdapter, and each row's button launches the matching system request. Results
 * come back through onActivityResult, onRequestPermissionsResult and a receiver for Bluetooth
 * state and location provider changes; each path either refreshes the rows or starts the scan and
 * closes the dialog.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker

import com.airbnb.lottie.LottieAnimationView
import com.facebook.drawee.view.SimpleDraweeView
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.LifecycleController
import com.iflytek.home.app.R
import com.iflytek.home.app.device.help.HelpActivity
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.widget.HigToolbar

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder

@ParallaxBack
class WaitDeviceBluetoothActivity2 : AppCompatActivity(), BleDeviceFilter {

    /**
     * Read from the launching intent in onCreate; when it is null the activity finishes and
     * getClientId returns null.
     */
    private var product: Product? = null

    /**
     * True between onResume and onPause; the receiver ignores broadcasts while it is false, so no
     * dialog is opened from the background.
     */
    private var isShown = false

    /**
     * The permission dialog now on screen; its dismiss listener resets it, so null means none is
     * up and showDialog may create one.
     */
    private var dialog: AlertDialog? = null

    /**
     * Set only while bound; every startScan call goes through ?., so a scan asked for before
     * binding completes is skipped, and onServiceConnected covers that case.
     */
    private var bleService: BleService? = null

    /**
     * One adapter reused by every dialog; it is refilled through updatePermission before a dialog
     * is shown.
     */
    private val adapter = PermissionAdapter()

    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves bleService null.
            bleService = (binder as? BleService.BleServiceBinder)?.service

            // Binding completes asynchronously, possibly after onResume already checked readiness,
            // so the scan is started here as well.
            if (hasReady()) {
                bleService?.startScan()
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }
    }

    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // A missing extra yields ERROR, which matches neither branch below, so nothing
                    // happens.
                    val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                    when (state) {
                        BluetoothAdapter.STATE_ON -> {
                            // The dialog is closed only if the location side is also ready;
                            // otherwise the refreshed list just shows Bluetooth as opened.
                            if (isShown) {
                                adapter.updatePermission(generatePermissionArray())
                                if (hasReady()) {
                                    bleService?.startScan()
                                    dialog?.dismiss()
                                }
                            }
                        }

                        BluetoothAdapter.STATE_OFF -> {
                            if (isShown) {
                                adapter.updatePermission(generatePermissionArray())
                                // Prevents stacking a second dialog; an existing one only gets the
                                // refreshed list above.
                                if (dialog == null) {
                                    showDialog()
                                }
                            }
                        }
                    }
                }

                LocationManager.PROVIDERS_CHANGED_ACTION -> {
                    if (isShown) {
                        // With a dialog up, readiness closes it and starts the scan; the dismiss
                        // listener then sees hasReady() true and keeps the activity open. Without
                        // a dialog, losing readiness refreshes the rows and opens one.
                        dialog?.let {
                            if (hasReady()) {
                                it.dismiss()
                                bleService?.startScan()
                            } else {
                                adapter.updatePermission(generatePermissionArray())
                            }
                        } ?: also {
                            if (!hasReady()) {
                                adapter.updatePermission(generatePermissionArray())
                                showDialog()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds three rows in fixed order (Bluetooth, location permission, location service), each
     * with its state read fresh and a listener that shows a rationale through
     * permissionRequestDialog before launching the request. Example: Bluetooth on, permission
     * denied and GPS on give enabled flags true, false, true.
     */
    private fun generatePermissionArray(): ArrayList<PermissionModel> {
        val result = ArrayList<PermissionModel>()

        val bluetoothText = getString(R.string.bluetooth)
        val bluetoothEnable = BluetoothAdapter.getDefaultAdapter().isEnabled
        val bluetoothModel = PermissionModel(R.drawable.ic_bluetooth_black_24dp, bluetoothText, bluetoothEnable,
                View.OnClickListener {
                    permissionRequestDialog("申请打开蓝牙，用于搜索蓝牙进行配网") { requestTurnOnBluetooth() }
                })
        result.add(bluetoothModel)

        val locationText = getString(R.string.location_permission)
        val locationPermissionEnable = PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val locationPermissionModel = PermissionModel(R.drawable.ic_position_black_24dp, locationText, locationPermissionEnable,
                View.OnClickListener {
                    // Captures the rationale state before the request so
                    // onRequestPermissionsResult can compare it with the state after a denial.
                    shouldShowRationale = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this@WaitDeviceBluetoothActivity2,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    permissionRequestDialog("请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙进行配网") {
                        androidx.core.app.ActivityCompat.requestPermissions(this@WaitDeviceBluetoothActivity2,
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                                REQUEST_PERMISSION_LOCATION)
                    }
                })
        result.add(locationPermissionModel)

        val locationServiceText = getString(R.string.location_service)
        val locationServiceEnable = isLocationEnable(this)
        val locationServiceModel = PermissionModel(R.drawable.ic_position_black_24dp, locationServiceText, locationServiceEnable,
                View.OnClickListener {
                    permissionRequestDialog("请求打开定位权限，由于Android系统的限制，高版本的Android搜索蓝牙需要打开定位权限，权限只用于搜索蓝牙进行配网") {
                        setLocationService()
                    }
                })
        result.add(locationServiceModel)

        return result
    }

    /**
     * Rationale flag from before the last location permission request, or as updated after a
     * denial; onRequestPermissionsResult compares it with the current state.
     */
    private var shouldShowRationale = false

    /**
     * The single readiness rule used on every path: all three conditions must hold, and any one
     * false keeps the dialog in play.
     */
    private fun hasReady(): Boolean {
        return BluetoothAdapter.getDefaultAdapter().isEnabled
                && isLocationEnable(this)
                && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Either provider counts, so network-only location is enough.
     */
    private fun isLocationEnable(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        //网络定位
        val networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        //GPS定位
        val gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        return networkProvider || gpsProvider
    }

    /**
     * Opens this app's details page in system settings; the result returns under
     * REQUEST_PERMISSION_LOCATION_IN_SETTINGS.
     */
    private fun requestLocationPermissionInSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", applicationContext.getPackageName(), null)
        intent.data = uri
        startActivityForResult(intent, REQUEST_PERMISSION_LOCATION_IN_SETTINGS)
    }

    /**
     * Asks the system to turn Bluetooth on; the outcome arrives in onActivityResult under
     * REQUEST_ENABLE_BT, where a refusal finishes the activity.
     */
    internal fun requestTurnOnBluetooth() {
        val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        startActivityForResult(intent, REQUEST_ENABLE_BT)
    }

    /**
     * Opens the system location settings; the change is picked up by the provider broadcast and by
     * onResume on return.
     */
    internal fun setLocationService() {
        startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_LOCATION_SETTINGS)
    }

    /**
     * Wraps the shared adapter in a non-cancelable dialog, so callers fill the adapter first.
     * Cancel finishes the activity, and the dismiss listener clears the field and finishes
     * whenever prerequisites still fail, so any dismissal without readiness leaves the screen.
     */
    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        @SuppressLint("InflateParams") val view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_multi_permission, null)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        view.findViewById<TextView>(R.id.title).setText(R.string.turn_on_these_option_to_add_device)
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            dialog?.dismiss()
            finish()
        }
        builder.setView(view)
        builder.setCancelable(false)
        val dialog = builder.create()
        val window = dialog.window
        if (window != null) {
            // requestFeature has to run before the dialog's content is installed, hence before
            // show(); ColorDrawable(0) is fully transparent, so the layout's own background shows.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawable(ColorDrawable(0))
        } else {
            Log.w("Dialog", "dialog window not init")
        }


        dialog.setOnDismissListener {
            this@WaitDeviceBluetoothActivity2.dialog = null
            if (!hasReady()) {
                finish()
            }
        }

        dialog.show()

        // Stored after show(); the dismiss listener resets it to null.
        this.dialog = dialog
    }

    /**
     * Gives the product's client id as a one-element array, or null while no product is set.
     */
    override fun getClientId(): Array<String>? {
        val product = this.product
        return if (product != null) {
            arrayOf<String>(
                    product.clientId
            )
        } else {
            null
        }
    }

    /**
     * Both handled codes act only once fine-location permission is granted: when ready, start the
     * scan and close the dialog; otherwise refresh the rows.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ENABLE_BT -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val granted = PermissionChecker.checkSelfPermission(this,
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (granted) {
                            if (hasReady()) {
                                bleService?.startScan()
                                dialog?.dismiss()
                            } else {
                                adapter.updatePermission(generatePermissionArray())
                            }
                        }
                    }
                    // Refusing Bluetooth leaves nothing to scan with, so the screen closes.
                    Activity.RESULT_CANCELED -> {
                        finish()
                    }
                }
            }
            // If the permission is still denied after returning from app settings, nothing changes
            // here and onResume, which runs next, refreshes the dialog.
            REQUEST_PERMISSION_LOCATION_IN_SETTINGS -> {
                val granted = PermissionChecker.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    if (hasReady()) {
                        bleService?.startScan()
                        dialog?.dismiss()
                    } else {
                        adapter.updatePermission(generatePermissionArray())
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        // LifecycleController gets the back press first; the default handling runs only when it
        // returns false.
        if (!LifecycleController.get().resolveBackPressed(this)) {
            super.onBackPressed()
        }
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Lets the layout draw behind the status bar; on M and later, dark status bar icons are
        // OR-ed into the existing flags instead of replacing them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = (window.decorView.systemUiVisibility
                    or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
        }

        setContentView(R.layout.activity_wait_bluetooth_2)

        findViewById<HigToolbar>(R.id.toolbar).setupActivity(this, hideBackButton = false)

        // BIND_AUTO_CREATE creates the service if needed; the connection callback starts the scan
        // if ready, and onDestroy unbinds.
        bindService(Intent(this, BleService::class.java), bleServiceConnection, Context.BIND_AUTO_CREATE)

        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Same action string as LocationManager.PROVIDERS_CHANGED_ACTION, which the receiver
        // matches.
        filter.addAction("android.location.PROVIDERS_CHANGED")
        registerReceiver(mReceiver, filter)


        product = intent.getParcelableExtra("product")
        // -1 stands for a missing extra and selects the first model below.
        val connectWay = intent?.getIntExtra("connectWay", -1)

        // Without a connect way the first model is used, otherwise the last model matching it
        val model = product?.models?.let { models ->
            if (connectWay == -1) models[0] else {
                // Example: models with connectWay 2, 5, 5 and an intent value of 5 pick the third
                // model; a value that matches none gives null, leaving the image and hint empty.
                models.filter {
                    val connectWayValue = it.connectWay
                    connectWay == connectWayValue
                }.lastOrNull()
            }
        }


        // Without a product there is nothing to show or filter by, so a toast appears and the
        // activity finishes; the listener below is still attached.
        product?.also { _ ->
            val controllerBuilder: AbstractDraweeControllerBuilder<*, *, *, *> = Fresco.newDraweeControllerBuilder().setUri(model?.bindImage?.let { Uri.parse(it) })
            controllerBuilder.setAutoPlayAnimations(true)
            // Fresco's newDraweeControllerBuilder returns a PipelineDraweeControllerBuilder, so
            // this cast holds.
            val controller = (controllerBuilder as PipelineDraweeControllerBuilder).build()
            findViewById<SimpleDraweeView>(R.id.device_image).setController(controller)

            findViewById<AppCompatTextView>(R.id.bind_hint).text = model?.bindHint
        } ?: also { _ ->
            toast("数据获取异常")
            finish()
        }

        findViewById<Button>(R.id.btn_problem).setOnClickListener {
            val intent = Intent(this, HelpActivity::class.java)
            intent.putExtra("product", product)
            intent.putExtra("connectWay", 5)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with bindService and registerReceiver in onCreate.
        unbindService(bleServiceConnection)
        unregisterReceiver(mReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()

        findViewById<LottieAnimationView>(R.id.loading).pauseAnimation()

        // From here on the receiver stops reacting until onResume.
        isShown = false
    }

    /**
     * When denied and neither the flag from before the request nor the current state allows a
     * rationale, the system dialog was suppressed, so app settings open. Example: false before and
     * false after opens settings; true before and false after means the user just declined further
     * prompts, so only the flag is updated.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_LOCATION -> {
                val granted = PermissionChecker
                        .checkSelfPermission(this, Manifest.permission
                                .ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                if (granted) {
                    if (hasReady()) {
                        bleService?.startScan()
                        dialog?.dismiss()
                    } else {
                        adapter.updatePermission(generatePermissionArray())
                    }
                } else {
                    val rationaleState = androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.ACCESS_FINE_LOCATION)
                    if (!shouldShowRationale && !rationaleState) {
                        requestLocationPermissionInSettings()
                    }
                    shouldShowRationale = rationaleState
                }
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()

        findViewById<LottieAnimationView>(R.id.loading).playAnimation()

        // Set before the checks so broadcasts act from now on.
        isShown = true

        // Covers returning from any settings page and a service that bound while the screen was
        // hidden.
        if (hasReady()) {
            bleService?.startScan()
        }
        // Same logic as the provider broadcast: close an open dialog when ready, otherwise refresh
        // it, or open one if none is up.
        dialog?.also {
            if (hasReady()) {
                dialog?.dismiss()
            } else {
                adapter.updatePermission(generatePermissionArray())
            }
        } ?: also {
            if (!hasReady()) {
                adapter.updatePermission(generatePermissionArray())
                showDialog()
            }
        }
    }

    /**
     * Shows one row per PermissionModel; each update replaces the whole list.
     */
    private class PermissionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val array = ArrayList<PermissionModel>()

        override fun getItemCount(): Int {
            return array.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is PermissionViewHolder) {
                val model = array[position]
                holder.icon.setImageResource(model.iconResId)
                holder.message.text = model.message

                // Enabled rows get a transparent background and a muted label, and disabled rows
                // get the rounded open button; every property is set in both branches because
                // holders are recycled.
                if (model.isEnabled) {
                    holder.button.setBackgroundColor(0x00000000)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.already_opened)
                    holder.tvButton.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.semi_blue_black_500))
                    holder.tvButton.textSize = 12f
                } else {
                    holder.button.setBackgroundResource(R.drawable.round_background_corner_14)
                    holder.tvButton.text = holder.itemView.resources.getString(R.string.open)
                    holder.tvButton.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.campus_blue))
                    holder.tvButton.textSize = 14f
                }
            }
        }

        override fun onCreateViewHolder(container: ViewGroup, position: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(container.context).inflate(R.layout.item_permission, container, false)
            val holder = PermissionViewHolder(view)
            // The listener is attached once per holder and reads the position at click time, so a
            // recycled holder acts on its current row.
            holder.button.setOnClickListener {
                val index = holder.adapterPosition
                array[index].onClickListener.onClick(it)
            }
            return holder
        }

        /**
         * Replaces the list and rebinds every row; this activity supplies three rows.
         */
        fun updatePermission(list: List<PermissionModel>) {
            array.clear()
            array.addAll(list)
            notifyDataSetChanged()
        }
    }

    private class PermissionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val message: TextView = itemView.findViewById(R.id.message)
        val icon: ImageView = itemView.findViewById(R.id.icon)
        val button: FrameLayout = itemView.findViewById(R.id.button)
        val tvButton: TextView = itemView.findViewById(R.id.tv_button)
    }

    /**
     * One row: icon, label, whether the prerequisite is already met, and the action that requests
     * it.
     */
    private data class PermissionModel(
            val iconResId: Int,
            val message: String,
            val isEnabled: Boolean,
            val onClickListener: View.OnClickListener)

    /**
     * Request codes that route system results back to onActivityResult and
     * onRequestPermissionsResult.
     */
    companion object {
        private const val REQUEST_ENABLE_BT = 1002
        private const val REQUEST_PERMISSION_LOCATION = 1001
        private const val REQUEST_PERMISSION_LOCATION_IN_SETTINGS = 1003
        private const val REQUEST_CODE_LOCATION_SETTINGS = 1004
    }

}
