// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry serves.
// The push service of this stand-in talks to the push host named by the system property
// "home.host" (the cloud stand-in on this machine): it registers the device, binds the account
// and aliases there, and hands each message that arrives on the web socket /push/ws to the app's
// MessageReceiver as a broadcast. Without the property there is no push host: calls fail.
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.MessageReceiver;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public final class PushServiceFactory {
    private static PushService service;

    private PushServiceFactory() {
    }

    /** One service per application (a test's new application is a new process here). */
    public static void init(Context context) {
        if (service == null || service.context != context.getApplicationContext()) {
            service = new PushService(context.getApplicationContext());
        }
    }

    public static CloudPushService getCloudPushService() {
        return service;
    }

    private static final class PushService implements CloudPushService {
        private final Context context;
        private final OkHttpClient client = new OkHttpClient();
        private final Handler main = new Handler(Looper.getMainLooper());
        private final String host = System.getProperty("home.host");
        private String deviceId;
        private WebSocket socket;

        PushService(Context context) {
            this.context = context;
        }

        @Override
        public void register(Context context, CommonCallback callback) {
            post("/push/register", new FormBody.Builder().add("package", context.getPackageName()).build(),
                    new CommonCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                deviceId = new JSONObject(response).getString("device_id");
                            } catch (Exception e) {
                                callback.onFailed("-1", e.getMessage());
                                return;
                            }
                            connect();
                            callback.onSuccess(deviceId);
                        }

                        @Override
                        public void onFailed(String errorCode, String errorMessage) {
                            callback.onFailed(errorCode, errorMessage);
                        }
                    });
        }

        @Override
        public void bindAccount(String account, CommonCallback callback) {
            bind("account", account == null ? "" : account, callback);
        }

        @Override
        public void unbindAccount(CommonCallback callback) {
            bind("account", "", callback);
        }

        @Override
        public void addAlias(String alias, CommonCallback callback) {
            bind("alias", alias == null ? "" : alias, callback);
        }

        @Override
        public void removeAlias(String alias, CommonCallback callback) {
            bind("remove_alias", alias == null ? "" : alias, callback);
        }

        private void bind(String kind, String value, CommonCallback callback) {
            post("/push/bind", new FormBody.Builder().add("device_id", deviceId == null ? "" : deviceId)
                    .add("kind", kind).add("value", value).build(), callback);
        }

        private void post(String path, FormBody body, CommonCallback callback) {
            if (host == null) {
                main.post(() -> callback.onFailed("-1", "no push host"));
                return;
            }
            Request request = new Request.Builder().url(host + path).post(body).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> callback.onFailed("-1", e.getMessage()));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String text = response.body() == null ? "" : response.body().string();
                    int code = response.code();
                    main.post(() -> {
                        if (code == 200) {
                            callback.onSuccess(text);
                        } else {
                            callback.onFailed(String.valueOf(code), text);
                        }
                    });
                }
            });
        }

        private void connect() {
            String url = host.replaceFirst("^http", "ws") + "/push/ws?device_id=" + deviceId;
            socket = client.newWebSocket(new Request.Builder().url(url).build(), new WebSocketListener() {
                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    try {
                        JSONObject message = new JSONObject(text);
                        Intent intent = new Intent(MessageReceiver.ACTION_MESSAGE);
                        intent.setPackage(context.getPackageName());
                        intent.putExtra("id", message.optString("id"));
                        intent.putExtra("title", message.optString("title"));
                        intent.putExtra("content", message.optString("content"));
                        main.post(() -> context.sendBroadcast(intent));
                    } catch (Exception ignored) {
                        // not a push message
                    }
                }
            });
        }
    }
}
