package com.iflytek.home.app.extensions;

import com.iflytek.home.app.utils.ScreenUtils;

public final class NumberExtensionsKt {

    /**
     * Overloads keep the caller's type: float in gives float out, int in gives int out.
     */
    public static final float dp2Px(float $receiver) {
        return ScreenUtils.dpToPx($receiver);
    }

    public static final int dp2Px(int $receiver) {
        return ScreenUtils.dpToPx($receiver);
    }
}
