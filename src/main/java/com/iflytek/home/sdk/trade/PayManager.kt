/*
 * Submits a payment order to the trade API and, when the server accepts it, passes the returned
 * payment data to WeChat or Alipay. payOrder posts the order as JSON, checks the numeric code
 * field and picks the channel by a substring of payChannel. WeChat needs the app installed and
 * gets a PayReq through wxPayApi, while Alipay runs PayTask.payV2 on a new thread. The outcome of
 * neither payment is read here.
 */
package com.iflytek.home.sdk.trade

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.iflytek.home.sdk.api.TradeApi
import com.iflytek.home.sdk.client.Client
import com.iflytek.home.sdk.model.Trade
import com.iflytek.home.sdk.model.TradeBody
import com.iflytek.home.sdk.model.TradeData
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.Response
import retrofit2.Call
import retrofit2.Callback
import org.json.JSONObject

/**
 * 支付类
 * @property client Client 用于创建 zenvemex 交易 Api
 * @property wxPayApi IWXAPI 微信支付 Api
 */
class PayManager constructor(
    private val client: Client?,
    private val wxPayApi: IWXAPI?
) {

    private fun getTradeApi(): TradeApi? {
        // Null when client is null; payOrder then sends nothing and shows no message.
        return client?.createApi(TradeApi::class.java)
    }

    companion object {
        private const val TAG = "PayManager"
    }

    /**
     * 微信支付
     * @param context Context 应用程序环境
     * @param data TradeData 交易数据
     */
    private fun payForWechat(context: Context, data: TradeData) {
        // Without WeChat only a short toast is shown and no request is sent.
        if (!isAppInstalled(context, "com.tencent.mm")) {
            Toast.makeText(context, "微信未安装或当前版本较低", Toast.LENGTH_SHORT).show()
            return
        }
        val req = PayReq()
        req.appId = data.appId
        req.partnerId = data.partnerId
        req.prepayId = data.prepayId
        // Constant; every other field is copied from the server's TradeData.
        req.packageValue = "Sign=WXPay"
        req.nonceStr = data.nonceStr
        req.timeStamp = data.timestamp
        req.sign = data.paySign
        // Does nothing when wxPayApi is null; the payment result is not delivered to this class.
        wxPayApi?.sendReq(req)
    }

    /**
     * 判断指定包名的程序是否安装
     * @param context
     * @param pkgName 即包名
     * @return 是否安装
     */
    private fun isAppInstalled(context: Context, pkgName: String): Boolean {
        var packageInfo: PackageInfo?
        try {
            // Any exception here, such as the package not being found, counts as not installed.
            packageInfo = context.packageManager.getPackageInfo(pkgName, 0)
        } catch (e: Exception) {
            packageInfo = null
        }
        return packageInfo != null
    }

    /**
     * 支付宝支付
     * @param activity Activity 活动
     * @param data TradeData 交易数据
     */
    private fun payForAlipay(activity: Activity, data: TradeData) {
        // payV2 blocks while the user pays, so it runs off the calling thread, and its result is
        // discarded.
        val payRunnable = Runnable {
            // Alipay's order string is taken from the paySign field.
            PayTask(activity).payV2(data.paySign, true)
        }
        val payThread = Thread(payRunnable)
        payThread.start()
    }

    /**
     * 支付接口
     * @param activity Activity 活动
     * @param tradeNo String 订单号
     * @param payChannel String 支付渠道
     * @param deviceId String 设备 id
     */
    fun payOrder(activity: Activity, tradeNo: String, payChannel: String, deviceId: String?) {
        // A null or empty id stops before any request and is only logged.
        if (deviceId == null || deviceId.isEmpty()) {
            Log.e(TAG, "deviceId must not null or empty!")
            return
        }
        val tradeBody = TradeBody(tradeNo, payChannel, deviceId)
        val requestBody = Gson().toJson(tradeBody).toRequestBody("application/json".toMediaTypeOrNull())
        getTradeApi()?.pay(requestBody)?.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    // A null or non-JSON body gives null here, then code -1, so the failure toast
                    // is shown.
                    val responseBody = try { JSONObject(response.body()) } catch (e: Exception) { null }
                    // Example: {"code":0} goes on to payment, while {"code":1} or a body without
                    // code shows the toast.
                    val code = if (responseBody != null && responseBody.has("code")) responseBody.getInt("code") else -1
                    if (code == 0) { // success
                        // The whole body is parsed again as Trade. An empty body or a thrown JsonSyntaxException
                        // gives null, and then nothing is paid and no toast is shown.
                        val json = response.body()
                        val tradeModel: Trade? = if (!TextUtils.isEmpty(json)) {
                            try {
                                Gson().fromJson(json, Trade::class.java) as Trade
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            null
                        }
                        if (tradeModel != null) {
                            // Substring match: "wxpay_app" goes to WeChat, a value containing both
                            // names goes to WeChat because it is checked first, and a value
                            // containing neither pays nothing.
                            if (payChannel.contains("wxpay"))
                                payForWechat(activity, tradeModel.data)
                            else if (payChannel.contains("alipay"))
                                payForAlipay(activity, tradeModel.data)
                        }
                        return
                    }
                }
                // Reached for a non-2xx response or any code other than 0.
                Toast.makeText(activity, "提交订单失败，请重试", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                // A network failure only prints the stack trace; the user sees no message.
                t.printStackTrace()
            }
        })
    }
}
