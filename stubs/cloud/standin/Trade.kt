// Part of the cloud stand-in: the trade service (/web/trade/pay). It keeps each trade a page asks
// to pay for one of the user's speakers and answers with the payment data of its channel; nothing
// here pays, so every trade stays "unpaid".
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class Trade(private val cloud: CloudServer) : CloudServer.Area {

    /** Trade number to the trade asked for: trade_no, pay_channel, device_id, user, state. */
    val trades = ConcurrentHashMap<String, JSONObject>()

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? =
        if (path == "/web/trade/pay" && method == "POST") pay(user, JSONObject(request.body.readUtf8())) else null

    private fun pay(user: String, body: JSONObject): MockResponse {
        val tradeNo = body.optString("trade_no")
        val channel = body.optString("pay_channel")
        val deviceId = body.optString("device_id")
        val refused = when {
            tradeNo.isEmpty() -> "no trade number"
            cloud.speakers[user].orEmpty().none { it.optString("device_id") == deviceId } -> "no such speaker"
            "wxpay" !in channel && "alipay" !in channel -> "unknown pay channel"
            else -> null
        }
        if (refused != null) return cloud.json(JSONObject().put("code", 1).put("flag", false).put("desc", refused))
        trades[tradeNo] = JSONObject().put("trade_no", tradeNo).put("pay_channel", channel).put("device_id", deviceId)
            .put("user", user).put("state", "unpaid")
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val sign = MessageDigest.getInstance("MD5").digest("$tradeNo&$channel&$deviceId&$nonce&$timestamp".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val data = JSONObject().put("pay_form", channel).put("appid", "standin-app").put("partner_id", "standin-merchant")
            .put("prepay_id", "prepay-$tradeNo").put("nonce_str", nonce).put("timestamp", timestamp).put("pay_sign", sign)
        return cloud.json(JSONObject().put("code", 0).put("flag", false).put("desc", "unpaid").put("data", data))
    }
}
