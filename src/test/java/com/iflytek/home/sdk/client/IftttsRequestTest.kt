/*
 * Tests the plan requests of IftttsRequest against a local CloudServer through a real
 * RetrofitClient whose token provider always returns "t-1", a token registered in the server for
 * one user. The helper call turns each callback-style request into a return value by pumping the
 * main looper until onResponse fires. The single test walks one plan through add, list, validity
 * check, detail and delete, and ends with a 404 for the deleted plan.
 */
package com.iflytek.home.sdk.client

import android.app.Application
import android.os.Looper
import com.iflytek.home.sdk.callback.ResponseCallback
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Response
import standin.CloudServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IftttsRequestTest {
    private lateinit var cloud: CloudServer
    private lateinit var ifttts: Ifttts

    @Before
    fun setUp() {
        cloud = CloudServer().start()
        cloud.tokens["t-1"] = "13800000000"
        // The lambda supplies the access token for each request, and initRetrofit runs before the
        // client is handed to IftttsRequest.
        val client = RetrofitClient(RuntimeEnvironment.getApplication()) { "t-1" }
        client.initRetrofit()
        ifttts = IftttsRequest(client)
    }

    @After
    fun tearDown() = cloud.stop()

    private fun call(request: (ResponseCallback) -> Unit): Response<String> {
        var result: Response<String>? = null
        request(object : ResponseCallback {
            override fun onResponse(data: Response<String>) { result = data }
            // A transport failure is rethrown on the thread that delivers it instead of being
            // stored as a result.
            override fun onFailure(call: Call<String>, t: Throwable) = throw t
        })
        // Up to 200 rounds 20 ms apart, about 4 s, before the call counts as unanswered.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            result?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun planIsAddedCheckedReadAndDeleted() {
        val plan = """{"trigger":{"text":"good night"},"actions":[{"type":"speaker","text":"sleep"}]}"""
        val token = JSONObject(call { ifttts.addTrainingPlan(null, plan, it) }.body()!!).getString("token")
        val list = JSONObject(call { ifttts.getTrainingPlanList(it) }.body()!!).getJSONArray("plans")
        assertEquals(token, list.getJSONObject(0).getString("token"))
        // A trigger text that an existing plan already uses is reported invalid, while an unused
        // one is valid.
        assertFalse(JSONObject(call { ifttts.checkPlanValid("good night", it) }.body()!!).getBoolean("valid"))
        assertTrue(JSONObject(call { ifttts.checkPlanValid("good morning", it) }.body()!!).getBoolean("valid"))
        val detail = JSONObject(call { ifttts.getPlanDetail(token, it) }.body()!!).getJSONObject("plan")
        assertEquals("good night", detail.getJSONObject("trigger").getString("text"))
        // One known and one unknown token are deleted, and only the known one counts, so deleted
        // is 1.
        assertEquals(1, JSONObject(call { ifttts.deletePlan(listOf(token, "unknown"), it) }.body()!!).getInt("deleted"))
        // The 404 still arrives through onResponse, because only transport failures go to
        // onFailure.
        assertEquals(404, call { ifttts.getPlanDetail(token, it) }.code())
        // CloudServer records each request; the last one shows the bearer header built from the
        // provider's token.
        assertEquals("Bearer t-1", cloud.requests.last().getHeader("Authorization"))
    }
}
