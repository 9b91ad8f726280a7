package com.iflytek.home.sdk.callback;

/**
 * 讯飞大家庭登出接口
 */
public interface IFlyHomeLogoutCallback {

    /**
     * 登出成功
     */
    void onLogoutSuccess();

    /**
     * 登出失败
     *
     * @param throwable 失败的异常
     */
    void onLogoutFailed(Throwable throwable);
}
