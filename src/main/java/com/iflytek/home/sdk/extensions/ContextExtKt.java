package com.iflytek.home.sdk.extensions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import h.e.a.a_2;
import h.e.b.i_2;
import h.r;

public final class ContextExtKt {
    /**
     * Shows a confirm dialog on receiver$0. onOkClickListener runs only when the confirm button is
     * pressed.
     */
    public static final void permissionRequestDialog(Context receiver$0, String message,
            final a_2<r> onOkClickListener) {
        i_2.b(receiver$0, "$this$permissionRequestDialog");
        i_2.b(message, "message");
        i_2.b(onOkClickListener, "onOkClickListener");
        AlertDialog.Builder builder = new AlertDialog.Builder(receiver$0);
        builder.setTitle("权限申请");
        builder.setMessage(message);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int i) {
                onOkClickListener.invoke();
            }
        });
        // Cancel has no listener, so it only closes the dialog and never calls onOkClickListener.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
