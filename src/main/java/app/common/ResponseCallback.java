package app.common;

/**
 * Where a request's failure goes; {@link lib.callback.UploadResultCallback} adds the success.
 * The request's hooks are handed it.
 */
public interface ResponseCallback {

    void onError(String code, String desc, long costTime);
}
