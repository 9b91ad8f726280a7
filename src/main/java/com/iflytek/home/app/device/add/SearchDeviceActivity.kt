/*
 * Searches for products by keyword and starts the setup screen that matches the tapped product. A
 * search starts when Enter is pressed with non-empty text. It goes through DeviceApi, and its
 * results fill SearchDeviceAdapter or show the empty view. searchCall always holds the latest
 * request, and each callback compares itself against it so that replies from replaced or canceled
 * calls are ignored. Clearing the text cancels that request and empties the adapter.
 */
package com.iflytek.home.app.device.add

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.iflytek.home.app.HomeApplication
import com.iflytek.home.app.R
import com.iflytek.home.app.api.DeviceApi
import com.iflytek.home.app.device.WaitDeviceSmartConfigActivity
import com.iflytek.home.app.device.config.net.ap.InputWifiMessageActivity
import com.iflytek.home.app.device.config.net.ble2.WaitDeviceBluetoothActivity2
import com.iflytek.home.app.device.config.net.bluetooth.WaitDeviceBluetoothActivity
import com.iflytek.home.app.device.config.net.sound.WaitSoundConfigActivity
import com.iflytek.home.app.device.scan.WaitDeviceScanActivity
import com.iflytek.home.app.model.Product
import com.iflytek.home.app.utils.ErrorResponse
import com.iflytek.home.app.utils.NetworkUtils
import com.iflytek.home.app.utils.toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

class SearchDeviceActivity : AppCompatActivity(), View.OnClickListener {

    private var editText: EditText? = null
    private var clearButton: ImageView? = null
    private var emptyView: LinearLayout? = null
    /**
     * Set true when a search starts and false when the current call's callback runs or the text is
     * cleared.
     */
    private var isLoading: Boolean = false
    private var recyclerView: RecyclerView? = null
    private var adapter: SearchDeviceAdapter? = null
    /**
     * The only request whose callbacks may update the screen; it is null after the text is
     * cleared.
     */
    private var searchCall: Call<ArrayList<Product>>? = null

    private fun getDeviceApi(): DeviceApi? {
        return HomeApplication.from(this).createApi(DeviceApi::class.java)
    }

    /**
     * Writes false to the "already_tts_prompt" key in the default shared preferences. Every
     * supported branch of onItemClick calls this before starting its screen, but the unsupported
     * branch does not.
     */
    private fun clearTtsPromptState() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.putBoolean("already_tts_prompt",false);
        editor.apply()
    }

    /**
     * Only the first model's connectWay decides the screen. For example, models with connectWay 3
     * and then 1 open WaitDeviceBluetoothActivity. A null or empty model list, or any value
     * outside 1 to 6, shows a toast and starts nothing.
     */
    private fun onItemClick(product: Product) {
        if (product.models == null || product.models.isEmpty()) {
            toast("该设备没有配置任何配网方式")
            return
        }
        val connectWay = product.models!![0].connectWay
        var intent: Intent
        if(connectWay == 1) {
            //一键配网
            clearTtsPromptState();
            intent = Intent(this, WaitDeviceSmartConfigActivity::class.java)
            // Only the connectWay 1 screen gets the "type" extra; every screen gets the product.
            intent.putExtra("type","WiFi")
        } else if (connectWay == 2) {
            clearTtsPromptState();
            intent = Intent(this, WaitDeviceScanActivity::class.java)
        } else if(connectWay == 3) {
            //蓝牙配网
            clearTtsPromptState();
            intent = Intent(this, WaitDeviceBluetoothActivity::class.java)
        } else if(connectWay == 4) {
            //声波配网
            clearTtsPromptState();
            intent = Intent(this, WaitSoundConfigActivity::class.java)
        } else if (connectWay == 5) {
            clearTtsPromptState();
            intent = Intent(this, WaitDeviceBluetoothActivity2::class.java)
        } else if (connectWay == 6) {
            clearTtsPromptState();
            intent = Intent(this, InputWifiMessageActivity::class.java)
        }else {
            toast("当前应用版本暂不支持此配网方式，请升级到新版客户端")
            return
        }
        intent.putExtra("product", product)
        startActivity(intent)
    }

    private fun search(text: String) {
        isLoading = true
        // The old call is canceled before it is replaced, so its failure callback finds a
        // different searchCall and returns. If getDeviceApi gives null, searchCall becomes null,
        // nothing is enqueued and isLoading stays true.
        searchCall?.cancel()
        searchCall = getDeviceApi()?.searchDevices(text)
        searchCall?.enqueue(object : Callback<ArrayList<Product>> {

            override fun onFailure(call: Call<ArrayList<Product>>, t: Throwable) {
                // Drops callbacks from calls that a newer search or a cleared field has replaced.
                if (call != searchCall) return
                t.printStackTrace()
                isLoading = false

                // A network-unavailable toast is the only feedback here; any other failure only
                // prints the stack trace.
                if (!NetworkUtils.isAvailable(this@SearchDeviceActivity)) {
                    Toast.makeText(this@SearchDeviceActivity, R.string.no_network, Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call<ArrayList<Product>>, response: Response<ArrayList<Product>>) {
                if (call != searchCall) return
                isLoading = false

                if (response.isSuccessful) {
                    val result = response.body()

                    // A null or empty body switches to the empty view but leaves the adapter's
                    // previous items in place.
                    if (result == null || result.isEmpty()) {
                        emptyView?.let {
                            it.isVisible = true
                        }

                        recyclerView?.let {
                            it.isVisible = false
                        }
                    } else {
                        emptyView?.let {
                            it.isVisible = false
                        }

                        recyclerView?.let {
                            it.isVisible = true
                        }

                        setResult(result)
                    }
                } else {
                    // A non-2xx reply passes its error body text, possibly null, to ErrorResponse.
                    ErrorResponse.showMessage(this@SearchDeviceActivity, response.errorBody()?.string())
                }
            }
        })
    }

    private fun setResult(items: ArrayList<Product>) {
        adapter?.setItems(items)
        // Refreshes the whole list, because the adapter's item set is replaced.
        adapter?.notifyDataSetChanged()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.btn_clear -> {
                // Setting null text fires onTextChanged with empty text, which also cancels the
                // request and clears the list.
                editText?.setText(null)
            }

            R.id.btn_cancel -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On API 23 and above, the light-status-bar flag is added. Both branches lay the content
        // out behind the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        setContentView(R.layout.activity_search_device)
        emptyView = findViewById(R.id.empty_result_view)

        clearButton = findViewById(R.id.btn_clear)
        clearButton?.setOnClickListener(this)

        findViewById<View>(R.id.btn_cancel).setOnClickListener(this)

        editText = findViewById(R.id.edt_search)
        editText?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty text cancels the pending request and nulls searchCall, so no late reply
                // can repopulate the list.
                if (s == null || s.isEmpty()) {
                    clearButton?.let {
                        it.isVisible = false
                    }

                    searchCall?.cancel()
                    searchCall = null
                    isLoading = false
                    adapter?.clear()
                } else {
                    clearButton?.let {
                        it.isVisible = true
                    }
                }
            }
        })

        editText?.setOnKeyListener(object : View.OnKeyListener {

            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                val action: Int = event.action
                // Only key-down events are acted on. Every other action, such as key-up, returns
                // true and is consumed.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        val keyword = editText?.text?.toString()

                        // Text made only of spaces is not empty and is still searched.
                        if (keyword != null && keyword.isNotEmpty()) {
                            search(keyword)
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish()
                    }
                } else {
                    return true
                }
                // Returning false on key-down lets the default handling run after the search or
                // finish.
                return false
            }
        })

        recyclerView = findViewById(R.id.recycler_view)
        // The adapter hands each tapped Product to onItemClick.
        adapter = SearchDeviceAdapter {
            onItemClick(it)
        }

        recyclerView?.let {
            it.adapter = adapter
        }
    }
}
