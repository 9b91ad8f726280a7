/*
 * Turns the upload result for one audio id into a JavaScript notification. Transport errors pass
 * straight through, and a successful HTTP reply is checked before the audio URL is reported.
 */
package app.jsbridge;

import app.response.BaseResponse;
import app.response.BaseResponseParser;
import lib.callback.UploadResultCallback;

import org.json.JSONObject;

class UploadCallback implements UploadResultCallback<JSONObject> {
    final TrainAudioController controller;
    private String audioId;

    public UploadCallback(TrainAudioController controller, String id) {
        this.controller = controller;
        this.audioId = id;
    }

    @Override
    public void onError(String code, String desc, long costTime) {
        controller.callback.notifyUploadError(this.audioId, code, desc);
    }

    @Override
    public void onSuccess(JSONObject response, long costTime) {
        // A null body, or one BaseResponseParser cannot parse, becomes error "600106" with an
        // empty description; a parsed failure passes on the server's own code and description.
        if (response == null) {
            onError("600106", "", costTime);
            return;
        }
        BaseResponse retContent = BaseResponseParser.parse(response);

        if (retContent == null) {
            onError("600106", "", costTime);
            return;
        }

        if (!retContent.isSuccess()) {
            onError(retContent.getRetCode(), retContent.getDesc(), costTime);
            return;
        }

        // optString does not throw on a missing key, so a success reply without an audio_url still
        // reports success.
        String audioUrl = response.optString("audio_url");

        controller.callback.notifyUploadSuccess(audioId, audioUrl);
    }
}
