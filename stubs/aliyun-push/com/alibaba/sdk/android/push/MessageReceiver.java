// Stand-in for the Aliyun push SDK (com.alibaba.sdk.android.push), which no registry serves:
// the app's receiver gets each message that CloudPushService delivers as a broadcast.
package com.alibaba.sdk.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.sdk.android.push.notification.CPushMessage;

import java.util.Map;

public abstract class MessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.alibaba.push2.action.MESSAGE_RECEIVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_MESSAGE.equals(intent.getAction())) {
            onMessage(context, new CPushMessage(intent.getStringExtra("id"),
                    intent.getStringExtra("title"), intent.getStringExtra("content")));
        }
    }

    protected abstract void onMessage(Context context, CPushMessage message);

    /**
     * In this stub only the message action reaches a callback; the Aliyun SDK also calls these
     * notification methods when a notification arrives.
     */
    protected void onNotification(Context context, String title, String summary, Map<String, String> extras) {
    }

    protected void onNotificationClickedWithNoAction(Context context, String title, String summary, String extras) {
    }

    protected void onNotificationOpened(Context context, String title, String summary, String extras) {
    }

    protected void onNotificationReceivedInApp(Context context, String title, String summary,
            Map<String, String> extras, int openType, String openActivity, String openUrl) {
    }

    protected void onNotificationRemoved(Context context, String messageId) {
    }
}
