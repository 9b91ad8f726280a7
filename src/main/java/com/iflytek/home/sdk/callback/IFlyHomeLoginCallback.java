package com.iflytek.home.sdk.callback;

/**
 * 讯飞大家庭登陆接口回调
 */
public interface IFlyHomeLoginCallback {

    /**
     * 登陆成功
     */
    void onLoginSuccess();

    /**
     * 登陆失败
     *
     * @param statusCode    错误码
     * @param throwable     异常
     */
    void onLoginFailed(int statusCode, Throwable throwable);

    /**
     * 是否展示登陆到讯飞大家庭中的WebView
     *
     * @param url       大家庭跳转的H5链接
     * @return          是否由用户自行处理
     */
    boolean openNewPage(String url);
}
