package com.iflytek.home.app.extensions;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.m_2;

import b.g.a.a_2;

import com.iflytek.home.app.R;
import com.iflytek.home.app.utils.ScreenUtils;

import h.e.b.i_2;
import h.r;

public final class ContextExtensionsKt {

    public static final int getColorFromRes(Context $receiver, int colorRes) {
        i_2.b($receiver, "$this$getColorFromRes");
        return a_2.a($receiver, colorRes);
    }

    public static final int getScreenHeight(Context $receiver) {
        i_2.b($receiver, "$this$getScreenHeight");
        return ScreenUtils.getHeight($receiver);
    }

    public static final int getScreenWidth(Context $receiver) {
        i_2.b($receiver, "$this$getScreenWidth");
        return ScreenUtils.getWidth($receiver);
    }

    /**
     * Dialog shown before asking for a permission, with message as its body and two buttons.
     */
    public static final void permissionRequestDialog(Context $receiver, String message, h.e.a.a_2<r> onOkClickListener) {
        i_2.b($receiver, "$this$permissionRequestDialog");
        i_2.b(message, "message");
        i_2.b(onOkClickListener, "onOkClickListener");
        m_2.a_2 builder = new m_2.a_2($receiver);
        builder.b(R.string.request_permission_title);
        builder.a(message);
        // Only this ensure button calls onOkClickListener, once per click.
        builder.b(R.string.ensure, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface $noName_1, int $noName_2) {
                onOkClickListener.invoke();
            }
        });
        // Cancel has a null listener, so declining never invokes the callback.
        builder.a(R.string.cancel, null);
        builder.c();
    }
}
