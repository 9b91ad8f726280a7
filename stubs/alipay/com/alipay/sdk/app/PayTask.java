// Stand-in for the Alipay Android SDK (com.alipay.sdk.app), which no registry serves here. It
// behaves as on a phone without Alipay where the user leaves the payment: nothing is paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "user cancelled");
        result.put("result", "");
        return result;
    }
}
