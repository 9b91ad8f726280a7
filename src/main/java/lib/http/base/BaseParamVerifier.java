/*
 * Runs one request per execute call on a background executor and retries only when an attempt
 * throws an IOException. A non-2xx status ends the request at once, with that status as the error
 * code. The callback field is read on the worker thread and again when results are posted, so
 * setCallback belongs before execute, and a null callback drops the outcome without notice.
 * Headers are rebuilt for each attempt, and costTime counts from the execute call across all
 * attempts.
 */
package lib.http.base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;

import app.common.ResponseCallback;
import app.common.ThreadUtils;
import app.sdk.common.base.task.BackgroundExecutor;
import lib.callback.UploadResultCallback;
import lib.util.log.AppLogger;

/**
 * A POST of a byte body (the training library's requests; {@link app.common.HttpRequest} is this
 * class under the name they extend). The subclass names the headers and reads the answer:
 * buildHeaders, then processResponse on the answer's bytes, then parseResponse, whose result goes
 * to the callback's onSuccess. The request runs off the calling thread; the callback is called on
 * the main thread. Error codes: "600103" the host could not be reached, "600106" the answer could
 * not be read, otherwise the HTTP status.
 */
public abstract class BaseParamVerifier {
    public static final String NETWORK_ERROR = "600103";
    public static final String RESPONSE_ERROR = "600106";

    private UploadResultCallback<Object> callback;

    /**
     * Held as UploadResultCallback<Object> so that parseResponse's Object result can be passed
     * straight to onSuccess; matching the real type is up to the subclass.
     */
    @SuppressWarnings("unchecked")
    public void setCallback(UploadResultCallback<?> callback) {
        this.callback = (UploadResultCallback<Object>) callback;
    }

    /**
     * Sends body to url. retries: how many more times to try when the host cannot be reached
     * (0: once).
     */
    public void execute(final int retries, final String url, final byte[] body) {
        // Taken on the calling thread, so costTime also includes the time spent queued in the
        // executor.
        final long start = System.currentTimeMillis();
        // A negative retries counts as 0; retries = 2 gives up to three attempts (0, 1, 2).
        BackgroundExecutor.execute(() -> run(Math.max(0, retries), url, body, start));
    }

    private void run(int retries, String url, byte[] body, long start) {
        byte[] answer = null;
        IOException failure = null;
        for (int attempt = 0; attempt <= retries && answer == null; attempt++) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                // Asked again on each attempt. A null map or a null header value is skipped, and
                // these headers can replace the Content-Type set above.
                Map<String, String> headers = buildHeaders(url, body, callback);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        if (header.getValue() != null) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                }
                // A null body is sent as zero bytes.
                byte[] payload = body == null ? new byte[0] : body;
                // Fixed-length streaming sets Content-Length to the payload size instead of
                // buffering or chunking the body.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                int status = connection.getResponseCode();
                // For example, 201 passes (201 / 100 == 2), while 404 reports "404" with the
                // status message and is not retried.
                if (status / 100 != 2) {
                    fail(String.valueOf(status), connection.getResponseMessage(), start);
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    answer = readAll(in);
                }
            } catch (IOException e) {
                failure = e;
                AppLogger.debugException(getRequestName(), "execute()| try " + attempt + " failed", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // This is reached without an answer only when every attempt threw.
        if (answer == null) {
            fail(NETWORK_ERROR, failure == null ? "no answer" : failure.toString(), start);
            return;
        }
        Object result;
        try {
            // Exceptions from the subclass's processResponse or parseResponse, including any
            // RuntimeException, are reported as RESPONSE_ERROR instead of reaching the executor.
            result = parseResponse(processResponse(answer, callback), callback);
        } catch (UnsupportedEncodingException | JSONException | RuntimeException e) {
            AppLogger.error(getRequestName(), "execute()| unreadable answer", e);
            fail(RESPONSE_ERROR, e.toString(), start);
            return;
        }
        final long cost = System.currentTimeMillis() - start;
        ThreadUtils.getMainHandler().post(() -> {
            if (callback != null) {
                callback.onSuccess(result, cost);
            }
        });
    }

    private void fail(final String code, final String desc, long start) {
        final long cost = System.currentTimeMillis() - start;
        ThreadUtils.getMainHandler().post(() -> {
            if (callback != null) {
                callback.onError(code, desc, cost);
            }
        });
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    protected abstract String getRequestName();

    protected abstract Map<String, String> buildHeaders(String url, byte[] body, ResponseCallback callback);

    /**
     * Gets the raw answer bytes first; its result is what parseResponse parses.
     */
    protected abstract byte[] processResponse(Object result, ResponseCallback callback);

    protected abstract Object parseResponse(byte[] bytes, ResponseCallback callback)
            throws UnsupportedEncodingException, JSONException;
}
