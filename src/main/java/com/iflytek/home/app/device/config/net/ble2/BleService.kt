/*
 * Runs an Android service, both started and bound, that scans for BLE setup devices, connects to
 * one the caller picks, passes it an SSID, password and device code, and reads its device id.
 * Every outcome goes back to the caller as a broadcast Intent. Callers drive it with
 * onStartCommand actions. Scan results fill deviceTypeMap and BleDeviceStorage, and a later
 * CONNECT looks up the device's type in that map when it builds a LeSetupManager2. bleListener
 * tracks serviceDiscovered, so a device-id request made before discovery is held in needDeviceId
 * and replayed once services are found.
 */
package com.iflytek.home.app.device.config.net.ble2

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Binder
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log

import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.data.Data
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter

class BleService : Service() {

  companion object {
    private const val TAG = "BleService"

    private const val ACTION_PREFIX = "com.iflytek.home.app.device.config.net.ble2.action"
    const val ACTION_START = "$ACTION_PREFIX.START"
    const val ACTION_STOP = "$ACTION_PREFIX.STOP"
    const val ACTION_DEVICE_FOUND = "$ACTION_PREFIX.DEVICE_FOUND"
    const val ACTION_CONNECT = "$ACTION_PREFIX.CONNECT"
    const val ACTION_SETUP = "$ACTION_PREFIX.SETUP"
    const val ACTION_DEVICE_CONNECT_FAILED = "$ACTION_PREFIX.DEVICE_CONNECT_FAILED"
    const val ACTION_DEVICE_CONNECTED = "$ACTION_PREFIX.DEVICE_CONNECTED"
    const val ACTION_DEVICE_DISCONNECTED = "$ACTION_PREFIX.DEVICE_DISCONNECTED"
    const val ACTION_SETUP_FAILED = "$ACTION_PREFIX.SETUP_FAILED"
    const val ACTION_REQUEST_DEVICE_ID = "$ACTION_PREFIX.REQUEST_DEVICE_ID"
    /**
     * Receivers must match the string value, which ends in DEVICE_ID_FOUND, not the constant's
     * name.
     */
    const val ACTION_DEVICE_ID_RECEIVED = "$ACTION_PREFIX.DEVICE_ID_FOUND"
    const val ACTION_REQUEST_DEVICE_ID_FAILED = "$ACTION_PREFIX.REQUEST_DEVICE_ID_FAILED"
    const val ACTION_DISCONNECT = "$ACTION_PREFIX.DISCONNECT"

    const val EXTRA_SSID = "extra_ssid"
    const val EXTRA_PASSWORD = "extra_password"
    const val EXTRA_DEVICE = "extra_device"
    const val EXTRA_UUID = "extra_uuid"
    const val EXTRA_ERROR = "extra_error"
    const val EXTRA_REASON = "extra_reason"
    const val EXTRA_DEVICE_CODE = "extra_device_code"
    const val EXTRA_DEVICE_ID = "extra_device_id"

    /**
     * Of these codes the service itself only compares REASON_DEVICE_NOT_SUPPORTED, against a
     * read-failure status in requestDeviceId. Otherwise EXTRA_REASON carries whatever value the
     * manager or the failed request reports.
     */
    const val REASON_DEVICE_DISCONNECTED = -1
    const val REASON_DEVICE_NOT_SUPPORTED = -2
    const val REASON_NULL_ATTRIBUTE = -3
    const val REASON_REQUEST_FAILED = -4
    const val REASON_TIMEOUT = -5
    const val REASON_VALIDATION = -6
    const val REASON_BLUETOOTH_DISABLED = -100
  }

  /**
   * Guards startScan and stopScan against double calls; it is also reset directly when Bluetooth
   * turns off.
   */
  private var isScanning = false

  /**
   * True only between onServicesDiscovered and the next connect or disconnect event; needDeviceId
   * holds a device-id request that arrived outside that window.
   */
  private var serviceDiscovered = false
  private var needDeviceId = false

  /**
   * Hands bound clients the service instance itself, so they can call startScan, stopScan,
   * isConnected and isScanning directly.
   */
  class BleServiceBinder(val service: BleService) : Binder()

  private val binder = BleServiceBinder(this)

  private var manager: LeSetupManager2? = null
  /**
   * A var because a Bluetooth-off event swaps in a new instance; stopScan must pass the same
   * instance that startScan registered.
   */
  private var scanCallback = generateScanCallback()
  /**
   * Maps each scanned device to type 0 or 1, depending on which manufacturer-data key matched;
   * this service only adds entries and never clears the map.
   */
  private val deviceTypeMap = hashMapOf<BluetoothDevice, Int>()

  override fun onBind(intent: Intent): IBinder = binder

  override fun onCreate() {
    super.onCreate()
    val filter = IntentFilter()
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
    // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as the
    // service.
    registerReceiver(mReceiver, filter)
  }

  private val mReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      val action = intent?.action
      when (action) {
        BluetoothAdapter.ACTION_STATE_CHANGED -> {
          val state = intent?.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
          // stopScan returns early while the adapter is disabled, so the flag is reset here
          // directly, and the next startScan registers a fresh callback object.
          if (state == BluetoothAdapter.STATE_OFF) {
            BleDeviceStorage.clear()
            isScanning = false
            scanCallback = generateScanCallback()
          }
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Stops any scan before the receiver is unregistered and the manager destroyed.
    if (isScanning) stopScan()
    manager?.destroy()
    unregisterReceiver(mReceiver)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

    when (intent?.action) {
      ACTION_START -> startScan()

      // Does nothing until a CONNECT has created a manager; null extras are passed through as they
      // are.
      ACTION_SETUP -> {
        val ssid = intent.getStringExtra(EXTRA_SSID)
        val password = intent.getStringExtra(EXTRA_PASSWORD)
        val deviceCode = intent.getStringExtra(EXTRA_DEVICE_CODE)
        manager?.setupData(ssid, password, deviceCode)
      }

      ACTION_STOP -> stopScan()

      // Before discovery, the request is only recorded and bleListener issues it later.
      ACTION_REQUEST_DEVICE_ID -> {
        if (serviceDiscovered) {
          requestDeviceId()
        } else {
          needDeviceId = true
        }
      }

      ACTION_CONNECT -> {
        val device = intent.getParcelableExtra<BluetoothDevice>(EXTRA_DEVICE)

        if (device != null) {
          // Only one connection is kept: the old manager is disconnected and destroyed before the
          // new one replaces it.
          if (manager != null) {
            manager?.disconnect()?.enqueue()
            manager?.destroy()
          }

          manager = LeSetupManager2.connectDevice(this, device, bleListener,
            deviceTypeMap[device] ?: 0)
        }
      }

      ACTION_DISCONNECT -> {
        BleDeviceStorage.clear()
        manager?.sendDisconnect()
      }
    }
    // Returns the default start mode of the Service base class.
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * Checks Bluetooth, then location services, then fine-location permission, and logs only the
   * first failure. For example, with Bluetooth and location both off, only the Bluetooth message
   * is logged.
   */
  private fun hasReady(): Boolean {
    val adapter = BluetoothAdapter.getDefaultAdapter()
    val log: String? = if (!adapter.isEnabled) {
      "Bluetooth is not enabled."
    } else if (!isLocationEnable(this)) {
      "Location Service is not enabled."
    } else if (androidx.core.content.PermissionChecker.checkSelfPermission(this,
        android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      "Location permission is not granted."
    } else {
      null
    }

    if (log != null) {
      Log.e(TAG, log)
      return false
    }
    return true
  }

  /**
   * True if either the network or the GPS provider is enabled.
   */
  private fun isLocationEnable(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    return networkEnabled || gpsEnabled
  }

  fun startScan() {
    if (!hasReady()) return
    if (isScanning) {
      Log.e(TAG, "Ble scanner already started")
      return
    } else {
      isScanning = true
      val scanner = BluetoothLeScannerCompat.getScanner()
      // Only advertisements carrying the setup service UUID from LeSetupManager2 reach
      // onScanResult.
      val filters = listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(LeSetupManager2.ZENVEMEX_SETUP_SERVICE))
        .build())
      scanner.startScan(filters, ScanSettings.Builder().setScanMode(2).build(), scanCallback)
    }
  }

  fun stopScan() {
    // When the adapter is off, it returns without touching isScanning; the Bluetooth-off receiver
    // resets that flag instead.
    if (!BluetoothAdapter.getDefaultAdapter().isEnabled) return
    if (!isScanning) {
      Log.e(TAG, "Ble scanner not started")
      return
    } else {
      isScanning = false
      val scanner = BluetoothLeScannerCompat.getScanner()
      scanner.stopScan(scanCallback)
    }
  }

  private fun generateScanCallback() = object : ScanCallback() {

    override fun onScanFailed(errorCode: Int) {
      super.onScanFailed(errorCode)
      Log.e("Ble", "onScanFailed: $errorCode")
      // Stopping also drops the scanner's hold on this callback, so the next startScan may use it.
      stopScan()
      BleDeviceStorage.clear()
    }

    // Both key blocks run independently. A record that has both keys is broadcast twice, and the
    // device ends up with type 1 because the second write overwrites the first.
    override fun onScanResult(callbackType: Int, result: ScanResult) {
      super.onScanResult(callbackType, result)

      // Service data under key 0xAAAA marks a device of type 0
      result.scanRecord?.manufacturerSpecificData?.let { serviceData ->

        val uuidList: ByteArray? = (serviceData[0xAAAA])
        uuidList?.let {
          // formatUUID needs 32 hex characters, exactly what 16 bytes produce; a shorter payload
          // would make its substring calls throw.
          if (uuidList.size == 16) {
            val intent = Intent()
            intent.action = ACTION_DEVICE_FOUND
            val uuid = formatUUID(bytes2HexString(uuidList))
            deviceTypeMap[result.device] = 0
            BleDeviceStorage.addDevice(result.device, uuid)
            intent.putExtra(EXTRA_DEVICE, result.device)
            intent.putExtra(EXTRA_UUID, uuid)
            sendBroadcast(intent)
          }
        }
      }

      // Service data under key 0xABAA marks a device of type 1
      result.scanRecord?.manufacturerSpecificData?.let { serviceData ->
        val uuidList: ByteArray? = (serviceData[0xABAA])
        uuidList?.let {
          if (uuidList.size == 16) {
            val intent = Intent()
            intent.action = ACTION_DEVICE_FOUND
            val uuid = formatUUID(bytes2HexString(uuidList))
            deviceTypeMap[result.device] = 1
            BleDeviceStorage.addDevice(result.device, uuid)
            intent.putExtra(EXTRA_DEVICE, result.device)
            intent.putExtra(EXTRA_UUID, uuid)
            sendBroadcast(intent)
          }
        }
      }
    }
  }

  private val bleListener = object : LeSetupManager2.Callback() {
    override fun onDeviceConnectFailed(device: BluetoothDevice, reason: Int) {
      super.onDeviceConnectFailed(device, reason)
      val intent = Intent(ACTION_DEVICE_CONNECT_FAILED)
      intent.putExtra(EXTRA_REASON, reason)
      intent.putExtra(EXTRA_DEVICE, device)
      sendBroadcast(intent)
    }

    override fun onDeviceConnected(device: BluetoothDevice) {
      super.onDeviceConnected(device)
      // A new connection invalidates any earlier discovery until onServicesDiscovered fires again.
      serviceDiscovered = false
      val intent = Intent(ACTION_DEVICE_CONNECTED)
      intent.putExtra(EXTRA_DEVICE, device)
      sendBroadcast(intent)
    }

    override fun onDeviceDisconnected(device: BluetoothDevice) {
      super.onDeviceDisconnected(device)
      serviceDiscovered = false
      val intent = Intent(ACTION_DEVICE_DISCONNECTED)
      intent.putExtra(EXTRA_DEVICE, device)
      sendBroadcast(intent)
    }

    override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
      serviceDiscovered = true
      if (needDeviceId) {
        // The pending flag is cleared before the read, so a later discovery does not replay the
        // same request.
        needDeviceId = false
        requestDeviceId()
      }
      super.onServicesDiscovered(device, optionalServicesFound)

    }
  }


  /**
   * On success the raw bytes are decoded with Kotlin's String(ByteArray), which uses UTF-8, and
   * broadcast; a null value sends nothing. Failure handling either refreshes the cache and retries
   * or broadcasts the status.
   */
  private fun requestDeviceId() {
    manager?.readDeviceIdSync(
      object : DataReceivedCallback {
        override fun onDataReceived(device: BluetoothDevice, data: Data) {
          data.value?.let {
            val intent = Intent(ACTION_DEVICE_ID_RECEIVED)
            intent.putExtra(EXTRA_DEVICE_ID, String(it))
            sendBroadcast(intent)
          }
        }
      },
      object : FailCallback {
        override fun onRequestFailed(device: BluetoothDevice, status: Int) {
          Log.e(TAG, "Read device id failed, status: $status")
          // For status 1 or REASON_DEVICE_NOT_SUPPORTED, the device cache is refreshed and the id
          // is read once more. That retry passes only a data callback, so only its success is
          // reported.
          if (status == 1
            || status == REASON_DEVICE_NOT_SUPPORTED) {

            manager?.refreshBleDeviceCache()
              ?.done(
                object : SuccessCallback {
                  override fun onRequestCompleted(device: BluetoothDevice) {
                    manager?.apply {
                      readDeviceIdSync(object : DataReceivedCallback {
                        override fun onDataReceived(device: BluetoothDevice, data: Data) {
                          data.value?.let {
                            val intent = Intent(ACTION_DEVICE_ID_RECEIVED)
                            intent.putExtra(EXTRA_DEVICE_ID, String(it))
                            sendBroadcast(intent)
                          }
                        }
                      })
                    }
                  }
                })?.enqueue()
          } else {
            // Any other status is forwarded unchanged as the reason.
            val intent = Intent(ACTION_REQUEST_DEVICE_ID_FAILED)
            intent.putExtra(EXTRA_REASON, status)
            sendBroadcast(intent)
          }
        }
      })
  }


  /**
   * Masking with 0xFF turns signed bytes into 0 to 255 before indexing. For example, byte -1
   * becomes 255 and yields "ff", and byte 0x0A yields "0a".
   */
  fun bytes2HexString(bytes: ByteArray): String {
    val hex = "0123456789abcdef".toByteArray()
    val hexChars = ByteArray(bytes.size * 2)
    for (j in bytes.indices) {
      val v = bytes[j].toInt() and 0xFF
      hexChars[j * 2] = hex[v shr 4]
      hexChars[j * 2 + 1] = hex[v and 0x0F]
    }
    return String(hexChars)
  }

  /**
   * Splits 32 hex characters into groups of 8-4-4-4-12. For example, a 32-character string of
   * zeros yields "00000000-0000-0000-0000-000000000000".
   */
  fun formatUUID(hexString: String): String {
    val part1 = hexString.substring(0, 8)
    val part2 = hexString.substring(8, 12)
    val part3 = hexString.substring(12, 16)
    val part4 = hexString.substring(16, 20)
    val part5 = hexString.substring(20, 32)
    return "$part1-$part2-$part3-$part4-$part5"
  }

  /**
   * Null when no CONNECT has created a manager yet.
   */
  fun isConnected() = manager?.isConnected

  fun isScanning() = isScanning
}
