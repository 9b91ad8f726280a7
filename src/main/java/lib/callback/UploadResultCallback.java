package lib.callback;

import app.common.ResponseCallback;

/** The outcome of an upload, with the time it took in milliseconds. */
public interface UploadResultCallback<T> extends ResponseCallback {

    @Override
    void onError(String code, String desc, long costTime);

    void onSuccess(T response, long costTime);
}
