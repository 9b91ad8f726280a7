package app;

import android.content.Context;

/**
 * The voice-training library's settings: the application context and the app id, app key and
 * secret key it was given by its vendor, set by the application when it starts. Until {@link #init}
 * is called the getters return null and the training page reports "initialize not called?".
 */
public final class SdkConfig {
    private static volatile Context context;
    private static volatile String appId;
    private static volatile String appKey;
    private static volatile String secretKey;

    private SdkConfig() {
    }

    public static void init(Context context, String appId, String appKey, String secretKey) {
        SdkConfig.context = context == null ? null : context.getApplicationContext();
        SdkConfig.appId = appId;
        SdkConfig.appKey = appKey;
        SdkConfig.secretKey = secretKey;
    }

    public static Context getContext() {
        return context;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getSecretKey() {
        return secretKey;
    }
}
