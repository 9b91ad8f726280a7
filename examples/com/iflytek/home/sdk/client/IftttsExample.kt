/*
 * Starts CloudServer, puts example-token in its tokens, and runs the Ifttts requests in order:
 * list the plans, add one, check its trigger text, read it by the token the add returned, delete
 * it, and list again. RetrofitClient takes the token from a lambda. The call helper turns each
 * callback into a returned body or error string by idling the main looper until the callback
 * arrives.
 */
package com.iflytek.home.sdk.client

import android.app.Application
import android.os.Looper
import com.iflytek.home.sdk.callback.ResponseCallback
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import retrofit2.Call
import retrofit2.Response
import standin.CloudServer

/** Automation plans at the cloud stand-in: list, add, check, read and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IftttsExample {
    @Test
    fun run() {
        val cloud = CloudServer().start()
        cloud.tokens["example-token"] = "13800000000"
        val client = RetrofitClient(RuntimeEnvironment.getApplication()) { "example-token" }
        client.initRetrofit()
        val ifttts: Ifttts = IftttsRequest(client)

        println("list:   " + call { ifttts.getTrainingPlanList(it) })
        val added = call { ifttts.addTrainingPlan("", """{"trigger":{"text":"good night"}}""", it) }
        println("add:    $added")
        // The detail and delete calls need this token field. A failed add leaves an error string
        // here, and JSONObject then throws.
        val token = JSONObject(added).getString("token")
        println("check:  " + call { ifttts.checkPlanValid("good night", it) })
        println("detail: " + call { ifttts.getPlanDetail(token, it) })
        println("delete: " + call { ifttts.deletePlan(listOf(token), it) })
        println("list:   " + call { ifttts.getTrainingPlanList(it) })
        cloud.stop()
    }

    private fun call(request: (ResponseCallback) -> Unit): String? {
        var body: String? = null
        var done = false
        request(object : ResponseCallback {
            override fun onResponse(data: Response<String>) { body = data.body(); done = true }
            override fun onFailure(call: Call<String>, t: Throwable) { body = t.toString(); done = true }
        })
        // Idles the main looper, which is this thread under Robolectric, in 10 ms steps until
        // either callback sets done. There is no time limit.
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return body
    }
}
