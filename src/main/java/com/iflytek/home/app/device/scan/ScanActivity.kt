/*
 * Scans a QR code to bind a device and then hands the scanned text to a web page. onCreate embeds
 * a ZXingScannerView and checks the camera permission, either starting the camera or asking for
 * the permission first; onRequestPermissionsResult and onResume start scanning once access is
 * granted. handleResult accepts only text containing "user_code". It pulls a device id and binding
 * code out of the part after '#', then opens SDKWebViewActivity for a result. onActivityResult
 * routes that result to the main screen, the add-device screen or a new scan, and the scanner
 * settings are saved and restored across recreation.
 */
package com.iflytek.home.app.device.scan

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.github.anzewei.parallaxbacklayout.ParallaxBack
import com.iflytek.home.app.R
import com.iflytek.home.app.device.add.AddDeviceActivity
import com.iflytek.home.app.extensions.permissionRequestDialog
import com.iflytek.home.app.main.MainActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.DevicesStorage
import com.iflytek.home.app.utils.toast
import com.iflytek.home.app.webview.SDKWebViewActivity
import com.iflytek.home.app.widget.PermissionDialog
import me.dm7.barcodescanner.zxing.ZXingScannerView

@ParallaxBack
class ScanActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    /**
     * mFlash, mAutoFocus, mSelectedIndices and mCameraId are written to the saved-state bundle and
     * read back in onCreate under the companion object keys.
     */
    private var mFlash = false
    private var mAutoFocus = false
    /**
     * Holds indices into ZXingScannerView.ALL_FORMATS; setupFormats treats null or empty as every
     * format.
     */
    private var mSelectedIndices: ArrayList<Int>? = null
    private var mCameraId = -1
    /**
     * Created in onCreate, before onResume and onStop use it.
     */
    private lateinit var qrView: ZXingScannerView
    private var product: Product? = null
    /**
     * deviceId and bindingCode are set only by extractUrl and stay empty when the scanned text has
     * no '#' followed by a comma.
     */
    private var deviceId: String = ""
    private var bindingCode: String = ""
    private var permissionDialog: PermissionDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        // Set window style
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.statusBarColor = Color.TRANSPARENT

        // Set custom attributes
        if (savedInstanceState == null) {
            mFlash = false
            mAutoFocus = true
            mSelectedIndices = null
            mCameraId = -1
        } else {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false)
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true)
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS)
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1)
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Get Product
        product = intent?.getParcelableExtra("product")

        val contentFrame = findViewById<ViewGroup>(R.id.content_frame)

        qrView = ZXingScannerView(this)
        // Must run after qrView is assigned, because it calls setFormats on it.
        setupFormats()
        contentFrame.addView(qrView)

        // 请求照相权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionRequestDialog(
                "请求申请打开相机，权限只用于扫码绑定智能设备"
            ) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_CODE)
            }
        } else {
            startScan()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Starts the camera only for this request code with a grant.
        if (requestCode == REQUEST_CAMERA_CODE && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startScan()

        // A denial for which the system would show no rationale means a new request would not
        // prompt, so the app's own PermissionDialog is shown instead.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_DENIED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
            if (!shouldShowRequestPermissionRationale) showPermissionDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        qrView.resumeCameraPreview(this)
        // Covers returning with the permission now granted: any open permission dialog is closed
        // and scanning starts. dismissAllowingStateLoss avoids an exception if state was already
        // saved.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            permissionDialog?.dismissAllowingStateLoss()
            startScan()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(FLASH_STATE, mFlash)
        outState.putBoolean(AUTO_FOCUS_STATE, mAutoFocus)
        outState.putIntegerArrayList(SELECTED_FORMATS, mSelectedIndices)
        outState.putInt(CAMERA_ID, mCameraId)
    }

    override fun onStop() {
        super.onStop()
        // The camera is released while hidden; onResume starts it again through startScan.
        qrView.stopCamera()
    }

    override fun handleResult(result: com.google.zxing.Result?) {
        Log.i("Scan", "scan result text: ${result?.text}")

        val data = result?.text
        // A null result or text without "user_code" shows an error toast, and the preview resumes
        // after 500 ms either way.
        if (data != null && data.contains("user_code")) {

            vibrate()

            // The scanner delivers one result and then pauses, so the delayed resume lets it read
            // again after the web screen returns.
            startWebConfig(data)

            // If you would like to resume scanning, call this method below:
            qrView.postDelayed(
                { qrView.resumeCameraPreview(this@ScanActivity) },
                500
            )

        } else {
            toast("二维码错误，请重试")
            qrView.postDelayed(
                { qrView.resumeCameraPreview(this@ScanActivity) },
                500
            )
        }
    }

    private fun startWebConfig(url: String?) {
        // extractUrl only stores deviceId and bindingCode; the full scanned text is still sent as
        // the url.
        extractUrl(url)
        val intent = Intent(this, SDKWebViewActivity::class.java)
        intent.putExtra("show_play_icon", false)
        intent.putExtra("url", url)
        intent.putExtra("from_bottom", true)
        intent.putExtra("product", product)
        // The outcome arrives in onActivityResult, which routes on resultCode alone.
        startActivityForResult(intent, REQUEST_WEB_CONFIG_CODE)
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit )
    }

    /**
     * 震动反馈
     */
    private fun vibrate() {
        val vibrator = getSystemService(Service.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A 200 ms one-shot at the default amplitude (-1) on API 26 and up; older devices
            // vibrate for 20 ms.
            vibrator.vibrate(VibrationEffect.createOneShot(200, -1))
        } else
            vibrator.vibrate(20)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Result 1 refreshes the stored devices and goes to the main screen; 10003 or 10004 goes
        // to add-device; anything else, including a cancel (0), scans again.
        when {
            resultCode == 1 -> {
                DevicesStorage.get(this).updateDeviceAndSetItemId()
                startMainActivity()
            }
            resultCode == 10003 || resultCode == 10004 -> startAddDeviceActivity()
            else -> startScan()
        }
    }

    private fun setupFormats() {
        val formats: MutableList<com.google.zxing.BarcodeFormat?> = ArrayList()
        // For example, null fills indices 0 through ALL_FORMATS.size - 1 so every format is
        // scanned, while a restored list [0, 3] limits scanning to those two formats.
        if (mSelectedIndices == null || mSelectedIndices!!.isEmpty()) {
            mSelectedIndices =
                ArrayList()
            for (i in ZXingScannerView.ALL_FORMATS.indices) {
                mSelectedIndices!!.add(i)
            }
        }
        for (index in mSelectedIndices!!) {
            formats.add(ZXingScannerView.ALL_FORMATS[index])
        }
        qrView.setFormats(formats)
    }

    private fun startScan() {
        // Waits 300 ms, sets the colours and focus, starts the camera, and only then registers
        // this activity to receive results.
        qrView.postDelayed(
            {
                qrView.setBorderColor(Color.WHITE)
                qrView.setLaserColor(Color.WHITE)
                qrView.setLaserEnabled(true)
                qrView.setAutoFocus(true)
                qrView.startCamera()
                qrView.setResultHandler(this@ScanActivity)
            }, 300
        )
    }

    private fun showPermissionDialog() {
        permissionDialog = PermissionDialog()
        permissionDialog?.arguments = bundleOf("message" to getString(R.string.camera_permission_tips))
        permissionDialog?.show(supportFragmentManager, "permission")
    }

    /**
     * 去首页
     */
    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TOP finishes the activities above an existing MainActivity, including this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * 重新添加设备
     */
    private fun startAddDeviceActivity() {
        val intent = Intent(this, AddDeviceActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * 解析二微码提取deviceId和bindingCode
     */
    private fun extractUrl(url: String?) {
        // For "x#abc,123": '#' is at 1 and the comma at 5, so deviceId is "abc" and bindingCode is
        // "123". Only the first '#' and the first comma after it count, so later commas stay in
        // bindingCode. Without a comma after '#', both values stay unchanged.
        if (url == null) return
        val index = url.indexOf("#")
        if (url.contains("#")) {
            val indexOfId = url.indexOf(",", index + 1)
            if (indexOfId < 0) return
            deviceId = url.substring(index + 1, indexOfId)
            Log.i("Scan", "device id: $deviceId")
            bindingCode = url.substring(indexOfId + 1, url.length)
            Log.i("Scan", "binding code: $bindingCode")
        }
    }

    companion object {
        private const val FLASH_STATE = "FLASH_STATE"
        private const val AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE"
        private const val SELECTED_FORMATS = "SELECTED_FORMATS"
        private const val CAMERA_ID = "CAMERA_ID"

        /**
         * Request codes for the camera permission and the web setup screen; only the camera code
         * is compared in this class.
         */
        private const val REQUEST_CAMERA_CODE = 10017
        private const val REQUEST_WEB_CONFIG_CODE = 10018
    }
}
