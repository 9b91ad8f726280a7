/*
 * Declares asynchronous plan requests. Each request hands the caller's ResponseCallback either the
 * raw string response or the failed call with its error. getIftttsApi exposes the API object the
 * requests use.
 */
package com.iflytek.home.sdk.client;

import com.iflytek.home.sdk.api.IftttsApi;
import com.iflytek.home.sdk.callback.ResponseCallback;

import java.util.List;

/**
 * 讯飞大家庭IFTTTS相关请求接口
 */
public interface Ifttts {
    void getPlanActionType(String execType, String actionType, ResponseCallback callback);

    void getPlanMoreItem(String execType, String actionType, String iotId, String body, ResponseCallback callback);

    /**
     * The token may be null or empty; IftttsRequest turns both into an empty string.
     */
    void addTrainingPlan(String token, String body, ResponseCallback callback);

    void deletePlan(List<String> tokens, ResponseCallback callback);

    void checkPlanValid(String text, ResponseCallback callback);

    IftttsApi getIftttsApi();

    void getPlanDetail(String token, ResponseCallback callback);

    void getTrainingPlanList(ResponseCallback callback);

    void getPlanActionTypes(String execType, ResponseCallback callback);
}
