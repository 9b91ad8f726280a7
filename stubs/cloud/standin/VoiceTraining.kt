// Part of the cloud stand-in: the voice-training page (/trainh5/) that the training library loads
// with the app id, platform and call mode in its fragment. The page's work (its calls to the app)
// is played by the tests; the upload it makes is CloudServer's trainUpload.
package standin

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class VoiceTraining : CloudServer.Area {

    override fun answer(user: String, method: String, path: String, request: RecordedRequest): MockResponse? =
        if (path == "/trainh5/" && method == "GET") {
            MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody(
                "<html><head><title>Voice training</title></head><body><h1>Voice training</h1></body></html>"
            )
        } else null
}
